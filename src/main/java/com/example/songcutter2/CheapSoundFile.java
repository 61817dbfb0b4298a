package com.example.songcutter2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A compressed sound file read as a table of frames: where each frame starts in the file, and
 * how many samples each one plays. Frames can be cut out and written again without decoding.
 */
public class CheapSoundFile {

	public interface ProgressListener {
		/** Called while the file is read, with the part read so far, from 0 to 1. */
		void reportProgress(double fractionComplete);
	}

	File file;
	int sampleRate = 0, samplesPerFrame = 0;
	/** Byte offset of each frame, followed by the offset just past the last frame. */
	int[] frameOffsets = {0};

	public int getSampleRate() {
		return sampleRate;
	}

	public int getSamplesPerFrame() {
		return samplesPerFrame;
	}

	public int getNumFrames() {
		return frameOffsets.length - 1;
	}

	/** Byte offset where the frame starts; for getNumFrames() the end of the last frame; else -1. */
	public int getSeekableFrameOffset(int frame) {
		if (frame < 0 || frame > getNumFrames())
			return -1;
		return frameOffsets[frame];
	}

	/** Writes numFrames whole frames from startFrame on, clipped to the song, to outputFile. */
	public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
		int start = Math.max(0, Math.min(startFrame, getNumFrames()));
		int end = Math.max(start, Math.min(startFrame + numFrames, getNumFrames()));
		byte[] bytes = new byte[frameOffsets[end] - frameOffsets[start]];
		try (RandomAccessFile in = new RandomAccessFile(file, "r");
				FileOutputStream out = new FileOutputStream(outputFile)) {
			in.seek(frameOffsets[start]);
			in.readFully(bytes);
			out.write(bytes);
		}
	}
}
