/*
 * Wraps the platform WifiManager to join networks, switch Wi-Fi on, scan, start a hotspot and
 * report the current connection. Connection details come from a snapshot taken in the constructor
 * and renewed only by refreshConnectionInfo or isWifiConnected, so the getters report that
 * snapshot. Both connect methods build a configuration with createConfig and look up any saved
 * entry with findConfiguredNetwork. The hotspot methods turn client Wi-Fi off first and then call
 * the non-public setWifiApEnabled through reflection, returning false on any failure.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class WifiAdmin {

	private WifiManager wifiManager;
	/**
	 * Null-checked by the getters, which return 0, "NULL" or null when it is absent.
	 */
	private WifiInfo connectionInfo;	
	/**
	 * Filled by scan and returned by getScanResults; null until scan has run.
	 */
	private List scanResults;
	private List configuredNetworks;
	public String mPassword = "";
	
	public WifiAdmin(Context context) {
		// get wifi service
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		connectionInfo = wifiManager.getConnectionInfo();
	}

	/**
	 * Returns the first saved network whose SSID equals the name either as given or wrapped in
	 * double quotes, since saved SSIDs are normally stored quoted. A null saved list counts as no
	 * match; every saved SSID is logged.
	 */
	private WifiConfiguration findConfiguredNetwork(String hiddenSSID) {
		List existingConfigs = wifiManager.getConfiguredNetworks();
		if (existingConfigs != null) {
			Iterator its = existingConfigs.iterator();
			while (its.hasNext()) {
				WifiConfiguration existingConfig = (WifiConfiguration) its.next();
				Log.e("WifiAdmin", existingConfig.SSID);
				if (existingConfig.SSID.equals(hiddenSSID) || existingConfig.SSID.equals("\"" + hiddenSSID + "\"")) {
					return existingConfig;
				}
			}
		}
		return null;
	}

	/**
	 * Builds a fresh configuration for security type 1, 2 or 3 and returns null for any other
	 * type, which both connect methods treat as failure. The SSID and the key are wrapped in
	 * double quotes, the form WifiConfiguration uses for text values.
	 */
	private WifiConfiguration createConfig(String ssid, String pwd, int type) {
		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.allowedAuthAlgorithms.clear();
		wifiConfig.allowedGroupCiphers.clear();
		wifiConfig.allowedKeyManagement.clear();
		wifiConfig.allowedPairwiseCiphers.clear();
		wifiConfig.allowedProtocols.clear();
		wifiConfig.SSID = "\"" + ssid + "\"";
		Log.d("WifiAdmin", "config.ssid==" + wifiConfig.SSID);
		if (type == 1) {// WIFICIPHER_NOPASS
			Log.d("WifiAdmin", "TYPE==1");

			wifiConfig.wepKeys[0] = "";
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifiConfig.wepTxKeyIndex = 0;
			Log.d("WifiAdmin", "TYPE==1  init finish");
		} else if (type == 2) {// WIFICIPHER_WEP
			Log.e("WifiAdmin", "TYPE==2");
			wifiConfig.wepKeys[0] = "\"" + pwd + "\"";
			wifiConfig.hiddenSSID = true;
			wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifiConfig.wepTxKeyIndex = 0;
		} else if (type == 3) {// WIFICIPHER_WPA
			wifiConfig.preSharedKey = "\"" + pwd + "\"";
			wifiConfig.hiddenSSID = true;
			wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wifiConfig.status = WifiConfiguration.Status.ENABLED;
		} else {
			Log.d("WifiAdmin", "return null");
			return null;
		}
		return wifiConfig;
	}

	/**
	 * Sets SSID and password unquoted, unlike createConfig. Returns the reflected call's result,
	 * or false if the method is missing or throws.
	 */
	public Boolean startAccessPoint(String SSID, String Password, int pri, boolean enable) {
		wifiManager.setWifiEnabled(false);
		try {
			WifiConfiguration apConfig = new WifiConfiguration();
			apConfig.SSID = SSID;
			apConfig.preSharedKey = Password;
			apConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			Log.e("WifiAdmin", "Set AP:" + apConfig.SSID);
			return (Boolean) method.invoke(wifiManager, apConfig, enable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void refreshConnectionInfo() {
		connectionInfo = wifiManager.getConnectionInfo();
	}

	/**
	 * Removes any saved network with the same SSID so the new password takes effect, then enables
	 * the new one with others disabled. addNetwork gives -1 on failure, and enabling -1 then
	 * returns false.
	 */
	public boolean connectToNetwork(String ssid, String password, int security) {
		WifiConfiguration wifiConfig = createConfig(ssid, password, security);
		if (wifiConfig == null) {
			Log.d("WifiAdmin", "wifiConfig==null");
			return false;
		}

		WifiConfiguration tempConfig = this.findConfiguredNetwork(ssid);

		int netID;
		if (tempConfig != null) {
			wifiManager.removeNetwork(tempConfig.networkId);
		}
		netID = wifiManager.addNetwork(wifiConfig);
		return wifiManager.enableNetwork(netID, true);
	}

	/**
	 * Before requesting the hotspot, copies the SSID, password and fixed DHCP settings into the
	 * private mWifiApProfile object when that field exists. A failure there is caught on its own,
	 * so the hotspot is still requested without it.
	 */
	public Boolean startHtcAccessPoint(String ssid, String password, int security) {
		wifiManager.setWifiEnabled(false);
		try {
			WifiConfiguration apConfig = new WifiConfiguration();
			apConfig.SSID = ssid;
			apConfig.preSharedKey = password;
			apConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			try {
				Field field_mWifiApProfile = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
				field_mWifiApProfile.setAccessible(true);
				Object mWifiApProfileObject = field_mWifiApProfile.get(apConfig);
				field_mWifiApProfile.setAccessible(false);
				if (mWifiApProfileObject != null) {
					Field[] fields = mWifiApProfileObject.getClass().getDeclaredFields();
					for (int i = 0; i < fields.length; i++) {
						Log.e("WifiAdmin", fields[i].getName());
					}
					Field SSID = mWifiApProfileObject.getClass().getDeclaredField("SSID");
					SSID.setAccessible(true);
					SSID.set(mWifiApProfileObject, ssid);
					SSID.setAccessible(false);
					Field BSSID = mWifiApProfileObject.getClass().getDeclaredField("BSSID");
					BSSID.setAccessible(true);
					BSSID.set(mWifiApProfileObject, ssid);
					BSSID.setAccessible(false);
					Field key = mWifiApProfileObject.getClass().getDeclaredField("key");
					key.setAccessible(true);
					key.set(mWifiApProfileObject, password);
					key.setAccessible(false);
					Field dhcpEnable = mWifiApProfileObject.getClass().getDeclaredField("dhcpEnable");
					dhcpEnable.setAccessible(true);
					dhcpEnable.set(mWifiApProfileObject, 1);
					dhcpEnable.setAccessible(false);
					Field addressField = mWifiApProfileObject.getClass().getDeclaredField("startingIP");
					addressField.setAccessible(true);
					addressField.set(mWifiApProfileObject, "192.168.1.101");
					addressField.setAccessible(false);
					addressField = mWifiApProfileObject.getClass().getDeclaredField("ipAddress");
					addressField.setAccessible(true);
					addressField.set(mWifiApProfileObject, "192.168.1.1");
					addressField.setAccessible(false);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			Log.e("WifiAdmin", "Set HTC AP:" + apConfig.SSID);
			return (Boolean) method.invoke(wifiManager, apConfig, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Blocks the calling thread for up to 30 polls of 500 ms, 15 seconds in all, and returns true
	 * as soon as the radio reports enabled. If it never does, the result is whatever
	 * setWifiEnabled returned.
	 */
	public boolean enableWifi() {
		boolean result = false;
		if (!wifiManager.isWifiEnabled()) {
			result = wifiManager.setWifiEnabled(true);
		}
		int count = 30;
		while (count > 0) {
			if (!wifiManager.isWifiEnabled()) {
				count--;
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * The scan runs asynchronously, so results read straight after startScan may come from the
	 * previous scan.
	 */
	public void scan() {
		wifiManager.startScan();
		scanResults = wifiManager.getScanResults();
		configuredNetworks = wifiManager.getConfiguredNetworks();
	}

	/**
	 * Unlike connectToNetwork, this keeps an existing saved network and enables it by its own id,
	 * so the new password is used only when no saved entry is found. The lookup is retried up to
	 * five times with no delay.
	 */
	public boolean connectWithRetry(String ssid, String password, int security) {
		WifiConfiguration wifiConfig = createConfig(ssid, password, security);
		if (wifiConfig != null) {
			WifiConfiguration tempConfig = this.findConfiguredNetwork(ssid);
			int count = 5;
			while (count > 0) {
				if (tempConfig == null) {
					tempConfig = this.findConfiguredNetwork(ssid);
				}
				count--;
			}
			if (tempConfig != null) {
				Log.e("WifiAdmin", "old networdid = " + tempConfig.networkId);
				return wifiManager.enableNetwork(tempConfig.networkId, true);
			} else {
				int netID = wifiManager.addNetwork(wifiConfig);
				Log.e("WifiAdmin", "new networdid = " + netID);
				return wifiManager.enableNetwork(netID, true);
			}
		} else {
			Log.e("WifiAdmin", "wifiConfig==null");
			return false;
		}
	}

	/**
	 * Reads the state through the non-public getWifiApState; returns 4 when that call fails.
	 */
	public int getApState() {
		int state = 4;
		try {
			Method method = wifiManager.getClass().getMethod("getWifiApState");
			state = (Integer) method.invoke(wifiManager);
		} catch (Exception e) {
		}
		return state;
	}

	/**
	 * Refreshes the snapshot first, then requires the supplicant state to be COMPLETED.
	 */
	public boolean isWifiConnected() {
		refreshConnectionInfo();
		return connectionInfo != null && connectionInfo.getSupplicantState() == SupplicantState.COMPLETED;
	}

	/**
	 * Treats any state whose last decimal digit is 3 as enabled, so both 3 and 13 give true.
	 */
	public boolean isWifiApEnabled() {	
		return (3 == getApState() % 10);
	}

	public List getScanResults() {
		return scanResults;
	}

	public String getConnectedSsid() {
		return (this.connectionInfo == null) ? "NULL" : connectionInfo.getSSID();
	}

	public int getIpAddress() {
		return (this.connectionInfo == null) ? 0 : this.connectionInfo.getIpAddress();
	}

	/**
	 * Uses the three lowest bytes of the snapshot's IP, lowest first, and fixes the last part at
	 * 254: an int whose low bytes are a, b, c gives a.b.c.254. Returns null when there is no
	 * snapshot or the IP is 0.
	 */
	public String getGatewayAddress() {
		if (connectionInfo == null) {

			return null;
		}
		int ip = this.connectionInfo.getIpAddress();
		if (ip == 0) {
			return null;
		}

		String gateway = "";
		gateway += ip & 0xff;
		gateway += ".";
		gateway += (ip >>= 8) & 0xff;
		gateway += ".";
		gateway += (ip >>= 8) & 0xff;
		gateway += ".254";

		return gateway;
	}

	public int getNetworkId() {
		return (this.connectionInfo == null) ? 0 : this.connectionInfo.getNetworkId();
	}

	/**
	 * Only the null check uses the snapshot; the gateway, like the netmask below, is read from
	 * live DHCP info on every call.
	 */
	public int getGateway() {
		return (this.connectionInfo == null) ? 0 : wifiManager.getDhcpInfo().gateway;
	}

	public int getNetmask() {
		return (this.connectionInfo == null) ? 0 : wifiManager.getDhcpInfo().netmask;

	}

	public void close() {
	}
}
