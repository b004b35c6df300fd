/*
 * Keeps one encoder, its output buffer and one open file in static fields, so one take is encoded
 * at a time per process. lameInitMem, lameSetConfig and lameSetSizeBuffer must all run before
 * encodeBufferInterleaved.
 */
package com.dralatro.mp3recorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

/**
 * The MP3 encoder that RecordingEngine drives. lameInitMem opens the output file, lameSetConfig
 * and lameSetSizeBuffer set the encoder up, and each encodeBufferInterleaved call appends the MP3
 * bytes of its PCM to the file at once, as nothing ever flushes or closes it. The encoding is
 * done by jump3r's LameEncoder.
 */
public final class mp3encoder {
	private static FileOutputStream output;
	private static LameEncoder encoder;
	private static short channels;
	private static byte[] mp3Buffer;

	public static void lameInitMem(String path) throws IOException {
		// A previous stream is closed first; the new one truncates the file at path.
		if (output != null) {
			output.close();
		}
		output = new FileOutputStream(path);
	}

	public static void lameSetConfig(int bitrate, int vbr, int sampleRate, int minBitrate, int maxBitrate, short channelCount) {
		channels = channelCount;
		int mode = channelCount == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO;
		// Takes 16-bit signed little-endian input, matching how encodeBufferInterleaved packs
		// samples; a non-zero vbr selects variable bitrate.
		encoder = new LameEncoder(new AudioFormat(sampleRate, 16, channelCount, true, false), bitrate, mode, LameEncoder.QUALITY_MIDDLE, vbr != 0);
	}

	/**
	 * Makes room for the MP3 of that many bytes of 16-bit PCM: 1.25 bytes a sample and 7200 more,
	 * as LAME asks.
	 */
	public static void lameSetSizeBuffer(int pcmBytes) {
		// For 4096 PCM bytes: 2048 samples × 5 / 4 = 2560, plus 7200, gives 9760.
		mp3Buffer = new byte[pcmBytes / 2 * 5 / 4 + 7200];
	}

	/**
	 * Encodes count interleaved 16-bit samples, appends the MP3 bytes to the file and returns the
	 * number of PCM frames encoded.
	 */
	public static int encodeBufferInterleaved(short[] samples, int count) throws IOException {
		byte[] pcm = new byte[count * 2];
		ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, 0, count);
		int written = encoder.encodeBuffer(pcm, 0, pcm.length, mp3Buffer);
		output.write(mp3Buffer, 0, written);
		// Frames, not samples: 2048 stereo samples give 1024.
		return count / channels;
	}
}
