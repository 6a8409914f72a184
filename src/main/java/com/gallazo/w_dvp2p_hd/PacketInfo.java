package com.gallazo.w_dvp2p_hd;

/**
 * Holds the audio track's sample rate, channel configuration and encoding, with no logic of its
 * own.
 */
public class PacketInfo {
	int sampleRate;
	int channelConfig;
	int audioFormat;
}
