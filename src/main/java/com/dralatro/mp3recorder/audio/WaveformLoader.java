/*
 * Decodes an MP3 once and keeps each frame's largest absolute sample, for drawing loudness over
 * time. load reports the share of the file read to a listener that can cancel. The sample rate and
 * frame length kept with the levels map seconds to frame indices.
 */
package com.dralatro.mp3recorder.audio;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * The waveform of a record: one level a MP3 frame, the peak of its samples, with what is needed
 * to turn seconds into frames.
 */
public class WaveformLoader {

	public interface ProgressListener {
		/**
		 * Returns false to stop the loading.
		 */
		boolean onProgress(double fractionComplete);
	}

	private int[] frameLevels;
	private int sampleRate;
	private int samplesPerFrame;

	/**
	 * Decodes the file frame by frame. Returns null for a file whose extension is not .mp3; a load
	 * that the listener stops keeps the frames read so far.
	 */
	public static WaveformLoader load(String path, ProgressListener listener) throws IOException {
		// Checked before opening anything, so a .wav path that does not exist gives null, not an
		// exception.
		if (!path.toLowerCase().endsWith(".mp3")) {
			return null;
		}
		WaveformLoader loader = new WaveformLoader();
		FileInputStream file = new FileInputStream(path);
		long length = file.getChannel().size();
		Bitstream bitstream = new Bitstream(new BufferedInputStream(file));
		Decoder decoder = new Decoder();
		// Doubles when full; the final copy trims it to the frames read.
		int[] levels = new int[1024];
		int count = 0;
		try {
			Header header;
			boolean going = true;
			// A false from the listener ends the loop after this frame's level is stored, so
			// refusing at once leaves one frame. The listener must not be null.
			while (going && (header = bitstream.readFrame()) != null) {
				SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
				short[] samples = output.getBuffer();
				int peak = 0;
				for (int i = 0; i < output.getBufferLength(); i++) {
					peak = Math.max(peak, Math.abs(samples[i]));
				}
				if (count == levels.length) {
					levels = Arrays.copyOf(levels, count * 2);
				}
				levels[count++] = peak;
				// Overwritten every frame, so the last frame's values stay; with no frames both
				// remain 0.
				loader.sampleRate = output.getSampleFrequency();
				loader.samplesPerFrame = output.getBufferLength() / output.getChannelCount();
				bitstream.closeFrame();
				going = listener.onProgress((double) file.getChannel().position() / length);
			}
			bitstream.close();
		}
		catch (JavaLayerException e) {
			throw new IOException(e);
		}
		finally {
			file.close();
		}
		loader.frameLevels = Arrays.copyOf(levels, count);
		return loader;
	}

	public int[] getFrameLevels() {
		return frameLevels;
	}

	public int getFrameCount() {
		return frameLevels.length;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getSamplesPerFrame() {
		return samplesPerFrame;
	}
}
