package com.gallazo.w_dvp2p_hd;

/**
 * Holds an offset, a length and a count, with no logic of its own.
 */
public class PacketInfo {
	int offset;
	int length;
	int count;
}
