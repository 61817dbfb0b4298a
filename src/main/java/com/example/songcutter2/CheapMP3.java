package com.example.songcutter2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/** Reads the frame table of an MPEG 1, 2 or 2.5 layer III file. */
public class CheapMP3 extends CheapSoundFile {

	/** Layer III bitrates in kbit/s by the header's index 1..14, for MPEG 1. */
	static final int[] BITRATES_MPEG1 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
	/** The same for MPEG 2 and 2.5. */
	static final int[] BITRATES_MPEG2 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
	/** Sample rates in Hz by the header's index, for MPEG 1; MPEG 2 halves them, MPEG 2.5 quarters them. */
	static final int[] SAMPLE_RATES_MPEG1 = { 44100, 48000, 32000 };

	/**
	 * Reads the file's frames, from after an ID3v2 tag up to the end or to the first data that is
	 * no frame, such as an ID3v1 tag. A file without frames has 0 frames and sample rate 0.
	 */
	public static CheapMP3 create(String path, ProgressListener listener) throws IOException {
		CheapMP3 mp3 = new CheapMP3();
		mp3.file = new File(path);
		ArrayList<Integer> offsets = new ArrayList<Integer>();
		try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
			long length = in.length();
			byte[] h = new byte[10];
			long pos = 0;
			if (length >= 10) {
				in.readFully(h);
				// ID3v2: "ID3", version, flags (0x10: a 10-byte footer follows), then the size of
				// the rest in four 7-bit bytes.
				if (h[0] == 'I' && h[1] == 'D' && h[2] == '3')
					pos = 10 + ((h[5] & 0x10) != 0 ? 10 : 0) + ((h[6] & 0x7f) << 21 | (h[7] & 0x7f) << 14
							| (h[8] & 0x7f) << 7 | (h[9] & 0x7f));
			}
			while (pos + 4 <= length) {
				in.seek(pos);
				in.readFully(h, 0, 4);
				int frameLength = mp3.readFrameHeader(h);
				if (frameLength == 0 || pos + frameLength > length)
					break;
				offsets.add((int) pos);
				pos += frameLength;
				if (listener != null)
					listener.reportProgress((double) pos / length);
			}
			offsets.add((int) Math.min(pos, length));
		}
		mp3.frameOffsets = new int[offsets.size()];
		for (int i = 0; i < offsets.size(); i++)
			mp3.frameOffsets[i] = offsets.get(i);
		return mp3;
	}

	/**
	 * Returns the length in bytes of the layer III frame whose 4-byte header is h, or 0 where h is
	 * no such header. The first frame sets the sample rate and the samples per frame.
	 */
	private int readFrameHeader(byte[] h) {
		int version = (h[1] >> 3) & 3; // 0: MPEG 2.5, 1: reserved, 2: MPEG 2, 3: MPEG 1
		int layer = (h[1] >> 1) & 3; // 1: layer III
		int bitrateIndex = (h[2] >> 4) & 15;
		int rateIndex = (h[2] >> 2) & 3;
		if ((h[0] & 0xff) != 0xff || (h[1] & 0xe0) != 0xe0 || version == 1 || layer != 1
				|| bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3)
			return 0;
		int rate = SAMPLE_RATES_MPEG1[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
		int samples = version == 3 ? 1152 : 576;
		int bitrate = (version == 3 ? BITRATES_MPEG1 : BITRATES_MPEG2)[bitrateIndex] * 1000;
		if (sampleRate == 0) {
			sampleRate = rate;
			samplesPerFrame = samples;
		}
		// A frame holds samples / 8 bytes per bit per second of its bitrate, plus a padding byte.
		return samples / 8 * bitrate / rate + ((h[2] >> 1) & 1);
	}
}
