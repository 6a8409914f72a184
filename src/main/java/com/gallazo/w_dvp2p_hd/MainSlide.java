/*
 * Static fields shared between screens. All of them stay null until the manage dialog fills them.
 */
package com.gallazo.w_dvp2p_hd;

/**
 * The Wi-Fi choice of the manage dialog: the camera hotspot (M_SSID) and the network it is to
 * join (M_APSSID).
 */
public class MainSlide {
	public static String M_SSID = null;
	public static String M_BSSID = null;
	public static String M_APSSID = null;
	public static String M_Pasword = null;
}
