package com.gallazo.w_dvp2p_hd;

/**
 * The key under which a search list returns the chosen WebcamInfo to EditUrlActivity
 * (request 2). The form's own search dialog does that job now, so nothing sends it.
 */
final class SearchListActivity {
	static final String EXTRA_WEBCAM = "webcam";
}
