package net.mcreator.mobcrafter.network;

import java.util.zip.CRC32;

/**
 * CRC32 checksum of a byte array; returns 0 for null or empty input.
 */
public final class SyncFingerprint {
	private SyncFingerprint() {
	}

	public static int crc32(byte[] bytes) {
		if (bytes == null || bytes.length == 0)
			return 0;
		CRC32 crc = new CRC32();
		crc.update(bytes);
		// The cast keeps the low 32 bits, so checksums above Integer.MAX_VALUE become negative.
		return (int) crc.getValue();
	}
}
