/*
 * Holds only a constant extra key shared by the sending and receiving activities.
 */
package com.gallazo.w_dvp2p_hd;

/**
 * The key under which a search list returns the chosen WebcamInfo to EditUrlActivity
 * (request 2), whose onActivityResult fills the form from it.
 */
final class SearchListActivity {
	static final String EXTRA_WEBCAM = "webcam";
}
