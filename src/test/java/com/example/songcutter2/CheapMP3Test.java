/*
 * Builds small MP3 files byte by byte in a temporary folder and checks the frame table that
 * CheapMP3.create reads from them. frame writes a header and fills the body, mpeg1Frames chains
 * equal MPEG 1 frames, and file joins byte arrays into one file. The expected rates, counts and
 * offsets are worked out from the header bits, and WriteFile's output is compared with slices of
 * the input bytes.
 */
package com.example.songcutter2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class CheapMP3Test {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A frame of length bytes: the header 0xff, h1, h2, 0, then a body of the byte fill. */
	static byte[] frame(int h1, int h2, int length, int fill) {
		byte[] frame = new byte[length];
		Arrays.fill(frame, (byte) fill);
		frame[0] = (byte) 0xff;
		frame[1] = (byte) h1;
		frame[2] = (byte) h2;
		frame[3] = 0;
		return frame;
	}

	/** MPEG 1 layer III frames at 128 kbit/s and 44100 Hz, 417 bytes each, frame i filled with i. */
	static byte[] mpeg1Frames(int count) {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		// 0xfb selects MPEG 1 layer III, and 0x90 gives bitrate index 9 (128 kbit/s), rate index 0
		// (44100 Hz) and no padding, so 1152 / 8 * 128000 / 44100 = 417 after integer division.
		for (int i = 0; i < count; i++)
			frames.writeBytes(frame(0xfb, 0x90, 417, i));
		return frames.toByteArray();
	}

	static File file(File dir, String name, byte[]... parts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (byte[] part : parts)
			bytes.writeBytes(part);
		return Files.write(new File(dir, name).toPath(), bytes.toByteArray()).toFile();
	}

	@Test
	public void readsMpeg1FramesBetweenAnId3v2AndAnId3v1Tag() throws IOException {
		// The last four bytes 0,0,1,0 read as 7-bit groups give 1 << 7 = 128, and flag byte 0 adds
		// no footer, so frames start at 10 + 128 = 138.
		byte[] id3v2 = { 'I', 'D', '3', 4, 0, 0, 0, 0, 1, 0 }; // 128 bytes follow
		byte[] id3v1 = new byte[128];
		id3v1[0] = 'T';
		id3v1[1] = 'A';
		id3v1[2] = 'G';
		File mp3 = file(folder.getRoot(), "a.mp3", id3v2, new byte[128], frame(0xfb, 0x90, 417, 1),
				frame(0xfb, 0x92, 418, 2), frame(0xfb, 0x90, 417, 3), id3v1);

		CheapSoundFile csf = CheapMP3.create(mp3.getPath(), null);

		assertEquals(44100, csf.getSampleRate());
		assertEquals(1152, csf.getSamplesPerFrame());
		assertEquals(3, csf.getNumFrames());
		// the padded second frame is a byte longer; the offset after the last frame ends the song
		int[] offsets = { -1, 138, 555, 973, 1390, -1 };
		// Offsets run 138, +417 = 555, +418 = 973 (0x92 sets the padding bit), +417 = 1390; frames
		// -1 and 4 lie outside 0..getNumFrames() and give -1.
		for (int frame = -1; frame <= 4; frame++)
			assertEquals(offsets[frame + 1], csf.getSeekableFrameOffset(frame));
	}

	@Test
	public void readsTheMpeg2AndMpeg25Tables() throws IOException {
		// 64 kbit/s at 22050 Hz: 72 * 64000 / 22050 = 208 bytes
		File mpeg2 = file(folder.getRoot(), "b.mp3", frame(0xf3, 0x80, 208, 0), frame(0xf3, 0x80, 208, 0));
		// 0xf3 selects MPEG 2 layer III, and 0x80 picks index 8 of the MPEG 2 table (64 kbit/s)
		// and rate index 0, so 44100 >> 1 = 22050 Hz.
		CheapSoundFile csf = CheapMP3.create(mpeg2.getPath(), null);
		assertEquals(22050, csf.getSampleRate());
		assertEquals(576, csf.getSamplesPerFrame());
		assertEquals(2, csf.getNumFrames());
		assertEquals(416, csf.getSeekableFrameOffset(2));

		// 64 kbit/s at 8000 Hz: 72 * 64000 / 8000 = 576 bytes
		File mpeg25 = file(folder.getRoot(), "c.mp3", frame(0xe3, 0x88, 576, 0), frame(0xe3, 0x88, 576, 0));
		// 0xe3 selects MPEG 2.5, and 0x88 keeps bitrate index 8 and sets rate index 2, so 32000 >>
		// 2 = 8000 Hz.
		csf = CheapMP3.create(mpeg25.getPath(), null);
		assertEquals(8000, csf.getSampleRate());
		assertEquals(576, csf.getSamplesPerFrame());
		assertEquals(1152, csf.getSeekableFrameOffset(2));
	}

	@Test
	public void aFileWithoutFramesHasNoLengthAndAMissingFileThrows() throws IOException {
		File text = file(folder.getRoot(), "d.mp3", "no frames in here".getBytes());
		// The first byte, 'n', is no 0xff sync byte, so the loop stops at once, only the end
		// offset 0 is stored and sampleRate is never set.
		CheapSoundFile csf = CheapMP3.create(text.getPath(), null);
		assertEquals(0, csf.getNumFrames());
		assertEquals(0, csf.getSampleRate());

		assertThrows(FileNotFoundException.class, () -> CheapMP3.create(folder.getRoot() + "/none.mp3", null));
	}

	@Test
	public void writeFileWritesWholeFramesClippedToTheSong() throws IOException {
		byte[] frames = mpeg1Frames(4);
		CheapSoundFile csf = CheapMP3.create(file(folder.getRoot(), "e.mp3", frames).getPath(), null);
		File out = new File(folder.getRoot(), "out.mp3");

		csf.WriteFile(out, 1, 2);
		assertArrayEquals(Arrays.copyOfRange(frames, 417, 3 * 417), Files.readAllBytes(out.toPath()));

		// 3 + 10 runs past the 4 frames, so the end is clipped to 4 and only the last frame, bytes
		// 1251 to 1668, replaces the earlier output.
		csf.WriteFile(out, 3, 10);
		assertArrayEquals(Arrays.copyOfRange(frames, 3 * 417, 4 * 417), Files.readAllBytes(out.toPath()));
	}
}
