/*
 * Plain holder that pairs a name string with a value string; both stay null until set.
 */
package com.gallazo.w_dvp2p_hd;

public class HotspotItem {
	private String value;
	private String name;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
