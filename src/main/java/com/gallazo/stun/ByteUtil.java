/*
 * Packs and unpacks 16- and 32-bit values in big-endian order, with the most significant byte
 * first. Readers take an array and an offset, and writers return a new array.
 */
package com.gallazo.stun;

/**
 * Big-endian conversions for the STUN and media packets.
 */
public class ByteUtil {

	public static short readShort(byte[] buf, int offset) {
		// Each byte is masked with 0xff so its sign does not spread into the high bits. For
		// example, bytes 0x80 and 0x01 give 0x8001, which as a short is -32767.
		return (short) (((buf[offset] & 0xff) << 8) | (buf[offset + 1] & 0xff));
	}

	public static int readInt(byte[] buf, int offset) {
		return (buf[offset] & 0xff) << 24 | (buf[offset + 1] & 0xff) << 16
				| (buf[offset + 2] & 0xff) << 8 | (buf[offset + 3] & 0xff);
	}

	public static byte[] shortToBytes(short value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	public static byte[] intToBytes(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}
}
