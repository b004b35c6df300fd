/*
 * Turns byte counts into the size texts shown on screen. Also estimates a take's seconds from its
 * size, at the bitrate picked by RecorderSettings.qualityIndex.
 */
package com.dralatro.mp3recorder;

/**
 * Texts and durations computed from file sizes.
 */
public final class FormatUtils {

	/**
	 * A file size as shown after "Size: ", for example "512 bytes", "1.5 KB" or "2.0 MB".
	 */
	public static String formatSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " bytes";
		}
		if (bytes < 1024 * 1024) {
			// 1536 bytes gives 1.5 KB; the default locale decides the decimal mark.
			return String.format("%.1f KB", bytes / 1024.0);
		}
		return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
	}

	/**
	 * The duration in seconds of an MP3 of that many bytes, at the bitrate that RecordingEngine sets
	 * for RecorderSettings.qualityIndex: 160 kbit/s for 0 to 3, 128 for 4 and 5, 96 for 6, 80 for
	 * 7, 64 for 8.
	 */
	public static long bytesToSeconds(long bytes) {
		int quality = RecorderSettings.qualityIndex;
		int kbps = quality <= 3 ? 160 : quality <= 5 ? 128 : quality == 6 ? 96 : quality == 7 ? 80 : 64;
		// At index 0, 1,200,000 bytes × 8 / 160,000 = 60 seconds; the integer division drops any
		// fraction.
		return bytes * 8 / (kbps * 1000);
	}
}
