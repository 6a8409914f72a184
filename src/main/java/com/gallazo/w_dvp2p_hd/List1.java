/*
 * An Android activity that lists the saved cameras, opens a live view for a chosen camera, adds,
 * edits and deletes cameras, and sets up camera Wi-Fi from scanned hotspots. refreshcameraList
 * loads cameras from WebcamDatabase into myWebcamList, which the adapter shows; the rows index
 * that list, and two footer rows sit right after it. onResume starts a reverse search and a
 * StunClient that report back through msgHandler, and onPause stops the StunClient. A row click
 * picks its action by the camera's onlineState. Joining a camera hotspot moves connectState from 1
 * to 2 in onWifiStateChanged, and WaitConnection waits for it to reach 3.
 */
package com.gallazo.w_dvp2p_hd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.gallazo.stun.StunClient;
import com.tutk.IOTC.IOTCAPIs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class List1 extends SherlockActivity {
	static Socket socket;
	private List allScanResults;
	static DataOutputStream output;
	static DataInputStream input;
	/**
	 * Set from wifiAdmin.getNetworkId() each time the Wi-Fi dialog opens. It is static, so the
	 * value outlives this instance.
	 */
	public static int networkId = 0;
	static int Reboottimes = 0;
	/**
	 * Position picked in the dialog's camera-hotspot spinner, an index into ssids and
	 * capabilities.
	 */
	public static int selectedIndex = 0;
	static int debugMode = 0;
	static int cameraCount = 0;
	/**
	 * Row index of the last camera clicked. ItemMenuClickListener2 reads it to know which camera
	 * to edit or open.
	 */
	public int selectedPosition = 0;
	public ProgressDialog progressDialog;
	public StunClient stunClient;

	private ListView cameraListView;

	CameraListAdapter adapterWebcam;
	WebcamDatabase mDBWebcam = new WebcamDatabase(this);

	private View addDevice;
	private View addWifi;

	/**
	 * Reads the NetworkInfo extra that NETWORK_STATE_CHANGED_ACTION broadcasts carry.
	 */
	private boolean connectedToWifi(Intent intent) {
		NetworkInfo info = intent.getParcelableExtra("networkInfo");
		return info.isConnected();
	}

	/**
	 * The cameras on screen, one per row in the same order. refreshcameraList replaces the whole
	 * list rather than editing it.
	 */
	List<WebcamInfo> myWebcamList = new ArrayList<WebcamInfo>();
	List<WebcamInfo> mSearchDeviceList = new ArrayList<WebcamInfo>();
	public boolean bNeedDestroy = false;
	private List scanList;
	/**
	 * Set to 1 when the Wi-Fi row is clicked and to 0 when the add-camera row is clicked.
	 */
	public static int mkInterfaceType = 0;
	boolean initialized = false;
	/**
	 * True while a reverse search started by StartConnection is running. It stops a second search
	 * from starting.
	 */
	boolean bSearchClient = false;
	SearchController searchClient = null;
	WifiAdmin wifiAdmin = null;
	/**
	 * Prefixes tested against the start of the upper-cased SSID in scanWifiSelected.
	 */
	private String[] SupportHotspotType = { "W", "REMOTE", "IP" };
	private String hotspotPassword = "12345";// Camera Hotspot default password
	static Context appContext;
	static String logTag = "List1";

	long dCurTimeMillis = 0;
	/**
	 * onWifiStateChanged acts only when this is 1 and then sets it to 2. WaitConnection stops
	 * waiting once it reaches 3.
	 */
	public int connectState = 0;
	int refreshCameraTime = 0;
	int refreshCameraCount = 0;

	/**
	 * Given to both SearchController and StunClient, so their reports come back through this
	 * handler.
	 */
	public Handler msgHandler = new ListMessageHandler(this);

	public void connectCamera() {
		// hotspotSecurity is searched as a substring, so any security text that contains WEP
		// passes 2 as the last argument, and all other text passes 3.
		if (hotspotSecurity.indexOf("WEP") >= 0) {
			wifiAdmin.connectWithRetry(hotspotName, hotspotPassword, 2);
		} else {
			wifiAdmin.connectWithRetry(hotspotName, hotspotPassword, 3);
		}
	}

	String hotspotName = "";
	String hotspotSecurity = "";
	String ssid = "";
	String bssid = "";
	String[] ssids = null;
	String[] capabilities = null;
	String[] hotspotssids = null;
	/**
	 * These tasks each hold this activity. onWifiStateChanged runs Connectwifi on a new thread.
	 */
	Runnable WaitConnection = new WaitConnectionTask(this);
	Runnable Connectwifi = new ConnectWifiTask(this);
	Runnable Refreshlist = new RefreshListTask(this);
	/**
	 * Posts a notification with id 0 that can't be swiped away. Tapping it brings back this
	 * activity, and SINGLE_TOP reuses a copy already on top instead of stacking a new one. Any
	 * exception is printed and swallowed, so a failed post leaves the app running with no
	 * notification.
	 */
	private void showNotification(String content) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try {

			Intent intent = new Intent(this, List1.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			// Since Android 8 a notification shows only on a channel, and since 13 only with this permission.
			nm.createNotificationChannel(new NotificationChannel(logTag,
					getText(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			// requestPermissions returns at once. On a first run, the notify below therefore goes
			// ahead before the user answers.
			if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 0);
			}
			Notification notification = new Notification.Builder(this, logTag)
					.setSmallIcon(R.drawable.nty_app).setTicker(
					String.format(getText(R.string.ntfAppRunning).toString(),
							getText(R.string.app_name).toString()))
					.setContentTitle(getText(R.string.app_name)).setContentText(content)
					.setContentIntent(pendingIntent).build();
			// An ongoing event stays until it is cancelled in code, which cancelNotifications does
			// in onDestroy.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;

			nm.notify(0, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Checks connectState once a second, up to 40 times, so it blocks the calling thread for up to
	 * about 40 seconds. Reaching state 3 or an interrupt ends it sooner. Because it sleeps,
	 * calling it on the UI thread would freeze the screen.
	 */
	final void WaitConnection() {
		int count = 40;

		try {
			while (count-- > 0) {

				if (connectState == 3) {
					break;
				} else {
					Thread.sleep(1000);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the Wi-Fi setup dialog from a fresh scan. The first spinner lists only camera
	 * hotspots and records the pick in selectedIndex. The second lists every hotspot and copies
	 * the picked name into the AP SSID field. The OK button hands the AP field, the password field
	 * and the dialog to WifiConfigClickListener.
	 */
	final void showConfigWiFiManageDialog() {
		final AlertDialog m_manageWifi = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.HoloAlertDialog))
				.create();
		m_manageWifi.setTitle(getText(R.string.wificonfig_dialog_title));

		m_manageWifi.setIcon(android.R.drawable.ic_menu_more);

		View currentView = m_manageWifi.getLayoutInflater().inflate(R.layout.manage_config_wifi, null);
		m_manageWifi.setView(currentView);

		final Spinner m_spinWiFiSSID = currentView
				.findViewById(R.id.spinWiFiSSID);
		Spinner m_spinApSSID = currentView
				.findViewById(R.id.spinApSSID);
		final TextView m_textWiFiBSSID = currentView
				.findViewById(R.id.txtWiFiBSSID);

		final EditText m_edtPassword = currentView
				.findViewById(R.id.edtWiFiPassword);
		Button m_btnCancel = currentView.findViewById(R.id.btnCancel);
		Button m_btnOK = currentView.findViewById(R.id.btnOK);

		CheckBox m_chbShowPassword = currentView
				.findViewById(R.id.chbShowHiddenPassword);
		final EditText m_textApSSID = currentView
				.findViewById(R.id.edtApSSID);

		// Must run first, because it refills scanList and allHotspots, which the arrays below are
		// built from.
		scanWifiSelected();

		// ssids and capabilities are parallel by index over scanList. capabilities[i] holds the
		// capabilities string stored as the item's value.
		ssids = new String[scanList.size()];
		for (int i = 0; i < scanList.size(); i++) {
			ssids[i] = ((HotspotItem) scanList.get(i)).getName();
		}
		capabilities = new String[scanList.size()];
		for (int i = 0; i < scanList.size(); i++) {
			capabilities[i] = ((HotspotItem) scanList.get(i)).getValue();
		}
		// This array comes from allHotspots, which holds every scan result, not just the
		// filtered ones.
		hotspotssids = new String[allHotspots.size()];
		for (int i = 0; i < allHotspots.size(); i++) {
			hotspotssids[i] = ((HotspotItem) allHotspots.get(i)).getName();
		}
		networkId = wifiAdmin.getNetworkId();

		// The view named for a BSSID is given the connected SSID.
		m_textWiFiBSSID.setText(wifiAdmin.getConnectedSsid());

		ArrayAdapter<String> adapter_wifi = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, ssids);
		adapter_wifi.setDropDownViewResource(R.layout.myspinner);
		m_spinWiFiSSID.setAdapter(adapter_wifi);
		m_spinWiFiSSID.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				selectedIndex = position;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		ArrayAdapter<String> adapter_ap = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, hotspotssids);
		adapter_ap.setDropDownViewResource(R.layout.myspinner);
		m_spinApSSID.setAdapter(adapter_ap);
		// hotspotssids is filled before this listener can fire, so position always indexes that
		// array.
		m_spinApSSID.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				m_textApSSID.setText(hotspotssids[position]);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		m_chbShowPassword
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							m_edtPassword
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
							m_edtPassword.setInputType(InputType.TYPE_CLASS_TEXT);
						} else {
							m_edtPassword
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
							m_edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						}

						m_edtPassword.requestFocus();
						CharSequence ch = m_edtPassword.getText();
						Selection.setSelection((Spannable) ch, ch.length());// 把光标松到改変后的字符的后边
					}
				});

		m_btnOK.setOnClickListener(new WifiConfigClickListener(this,
				m_textApSSID, m_edtPassword, m_manageWifi));
		m_btnCancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				m_manageWifi.dismiss();
			}
		});
		m_manageWifi.show();
	}

	/**
	 * Id 0 is the notification that showNotification posts. Id 1 is cancelled as well.
	 */
	private void cancelNotifications() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(0);
		nm.cancel(1);
	}

	/**
	 * Reloads the cameras from the database and carries each known onlineState over to the fresh
	 * entries. It then closes the database and tells the adapter to redraw. For example, if the
	 * old list holds camera A with state 2 and the database returns A and B, the new A gets state
	 * 2 and B keeps its loaded value.
	 */
	final void refreshcameraList() {
		cameraListView.setBackgroundColor(Color.WHITE);
		List alllist = new ArrayList();
		if (mDBWebcam.getAllWebcams() != null) {
			alllist = mDBWebcam.getAllWebcams();

			// keep the known connection state of cameras that are still listed
			if (myWebcamList != null) {
				if (myWebcamList.size() > 0) {
					for (int i = 0; i < alllist.size(); i++) {
						for (int j = 0; j < myWebcamList.size(); j++) {
							// Matching is by remark. If two old entries share a remark, the later
							// one's state wins. New cameras keep the state they were loaded with.
							if (((WebcamInfo) alllist.get(i)).remark
									.equals(myWebcamList.get(j).remark)) {
								((WebcamInfo) alllist.get(i)).onlineState = myWebcamList
										.get(j).onlineState;

							}
						}
					}
				}
			}

			myWebcamList = alllist;

		} else {
			myWebcamList = new ArrayList();

		}
		// The database is closed after every reload, so later calls on mDBWebcam must not expect
		// it to stay open.
		mDBWebcam.close();

		// Has to come after myWebcamList is replaced, or the rows would keep showing the old data.
		adapterWebcam.notifyDataSetChanged();
		cameraListView.setTextFilterEnabled(true);

	}

	private static final int MENU_ADD = 1;
	private static final int MENU_ABOUT = MENU_ADD + 1;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
	 * the activity.
	 */
	private IntentFilter mWifiFilter;
	private BroadcastReceiver mWifiReceiver;

	/**
	 * The bSearchClient guard keeps a resume from starting a second search while one runs;
	 * ListMessageHandler clears it when the search ends, so the next resume searches again. After
	 * onPause clears stunClient it is rebuilt lazily at the item click.
	 */
	public void StartConnection(String preString) {
		if (bSearchClient == false) {
			searchClient = new SearchController(this, msgHandler);

			searchClient.startReverseSearch();
			bSearchClient = true;

			// A new StunClient is made together with each new search.
			stunClient = new StunClient(msgHandler);
			if (myWebcamList.size() > 0) {
				for (int i = 0; i < myWebcamList.size(); i++) {
					// Each camera is reset to state 0 (not found). It then shows as offline until
					// the new search reports it.
					myWebcamList.get(i).onlineState = 0;
				}

			}

		}
	}

	/**
	 * Every scan result, matching or not. It feeds the dialog's second spinner.
	 */
	private List allHotspots;
	public boolean bMyWebcamChecking = false;

	/**
	 * The SSID is upper-cased and must start with one of the SupportHotspotType prefixes. For
	 * example, "webcam1" becomes "WEBCAM1", which starts with "W" and is kept. Every result goes
	 * to allHotspots; only matches also go to scanList. Both lists must already exist from
	 * onCreate.
	 */
	public void scanWifiSelected() {
		allScanResults = new ArrayList();
		scanList.clear();
		allScanResults.clear();
		allHotspots.clear();
		wifiAdmin.scan();
		allScanResults = wifiAdmin.getScanResults();
		// A null result list leaves scanList and allHotspots empty, and the dialog spinners then
		// have no items.
		if (allScanResults != null) {
			for (int i = 0; i < allScanResults.size(); i++) {
				HotspotItem connectRecord = null;
				ScanResult result = (ScanResult) allScanResults.get(i);
				boolean exist = false;
				String upperSsid = result.SSID.toUpperCase();
				for (int j = 0; j < SupportHotspotType.length; j++) {
					if (upperSsid.indexOf(SupportHotspotType[j]) == 0) // 包含指定hotsport
					{
						exist = true;
						break;
					}
				}
				if (exist) {
					connectRecord = new HotspotItem();
					connectRecord.setValue(result.capabilities);
					connectRecord.setName(result.SSID);
					scanList.add(connectRecord);
				}
				// allHotspots gets its own item, so the two lists never share an object.
				connectRecord = new HotspotItem();
				connectRecord.setValue(result.capabilities);
				connectRecord.setName(result.SSID);
				allHotspots.add(connectRecord);

			}
		}
	}

	public void AddWebcamClicked() {
		// The limit is 10 cameras. With 10 already saved, only the toast is shown.
		if (myWebcamList.size() >= 10) {
			Toast.makeText(appContext,
					getResources().getString(R.string.tip_maxcamera),
					Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(appContext, EditUrlActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("Edit_Mode", 0);

			intent.putExtras(bundle);
			// It is sent with the edit request code. onActivityResult treats both codes the same
			// way, reloading the list on RESULT_OK.
			startActivityForResult(intent, m_nRequestCodeForEditCam);
		}
	}

	/** Opens the camera with this P2P UID in Socket_Player, whatever its state. */
	void openDevice(String remark) {
		// The first camera whose remark matches is opened. If none matches, nothing happens.
		// Unlike a row click, this sends no SERVERLIST extra.
		for (int i = 0; i < myWebcamList.size(); i++) {
			WebcamInfo webcam = myWebcamList.get(i);
			if (webcam.remark.equals(remark)) {
				Intent intent = new Intent(appContext, Socket_Player.class);
				intent.putExtra("stkp2pid", webcam.remark);
				intent.putExtra("stkp2ppass", webcam.secret);
				intent.putExtra("nettype", webcam.onlineState);
				intent.putExtra("ipaddr", webcam.ip);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return;
			}
		}
	}

	CameraRefresher cameraRefresher = new CameraRefresher(this);

	int m_nRequestCodeForAddCam = 1;
	int m_nRequestCodeForEditCam = 2;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes lead to the same reload. A failed reload is printed and leaves the
		// old list on screen.
		if (requestCode == m_nRequestCodeForEditCam) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					refreshcameraList();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == m_nRequestCodeForAddCam) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					refreshcameraList();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on for as long as this window is shown.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.camlist);
		appContext = getApplicationContext();

		wifiAdmin = new WifiAdmin(this);
		// Both lists must exist before scanWifiSelected runs, because it clears them rather than
		// creating them.
		scanList = new ArrayList();
		allHotspots = new ArrayList();
		cameraListView = (ListView) findViewById(R.id.lstCameraList);

		addDevice = getLayoutInflater().inflate(
				R.layout.add_device_row, null);
		addWifi = getLayoutInflater().inflate(
				R.layout.add_wifi_row, null);
		adapterWebcam = new CameraListAdapter(this, this);

		// The footers are added before setAdapter. They take row positions myWebcamList.size() and
		// size plus one.
		cameraListView.addFooterView(addDevice);
		cameraListView.addFooterView(addWifi);

		// Fills myWebcamList before the adapter is attached, so the first layout already shows the
		// cameras.
		refreshcameraList();
		cameraListView.setAdapter(adapterWebcam);
		// 长按删除webcam
		cameraListView
				.setOnItemLongClickListener(new OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> av, View v,
							int position, long id) {
						// Row positions are the indexes of myWebcamList (the list has no header
						// row). Only i inside the list maps to a camera.
						final int i = position;
						if (i >= 0 && i < myWebcamList.size()) {
							AlertDialog.Builder b = new AlertDialog.Builder(
									List1.this);

							WebcamInfo webcam = myWebcamList
									.get(i);
							// A camera in state 2 can't be deleted. Its dialog only offers a back
							// button.
							if (webcam.onlineState != 2) {
								b.setIcon(android.R.drawable.ic_dialog_alert);
								b.setMessage(myWebcamList.get(i).remark
										+ getText(R.string.deletecamera)
												.toString());
								b.setPositiveButton(R.string.string_ok,
										new MyMenuClickListener1(i));
								b.setNegativeButton(R.string.string_cancel,
										null);
								b.show();
							} else {
								b.setIcon(android.R.drawable.ic_dialog_alert);
								b.setMessage(myWebcamList.get(i).remark
										+ getText(R.string.number_online)
												.toString());
								b.setNegativeButton(
										getText(R.string.string_alert_back)
												.toString(), null);
								b.show();
							}
						}
						// Returning true consumes the long press, so no item click follows it.
						return true;
					}
				});
		cameraListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The same indexes apply here. i equal to the list size is the add row only when
				// the clicked view is btnWebcam. i equal to size plus one is the Wi-Fi row only
				// when the view is btnManageWiFi.
				int i = position;
				if (i >= 0 && i < myWebcamList.size()) {
					WebcamInfo webcam = myWebcamList.get(i);
					selectedPosition = i;
					// States 0 (not found yet) and 3 (offline) stop with an offline toast and the
					// camera's menu. 1 (found on the LAN) and 2 (online through the server) open
					// Socket_Player.
					switch (webcam.onlineState) {
					case 0:
					case 3: {// offline
						Toast.makeText(
								appContext,
								getResources().getString(
										R.string.tip_camera_offline),
								Toast.LENGTH_SHORT).show();
						// Opens the camera menu built by onCreateDialog case 1. The activity
						// creates that dialog once and reuses it on later calls.
						showDialog(1);
						return;
					}

					default:
						if (bMyWebcamChecking == false) {
							bMyWebcamChecking = true;
							new Thread().start();
						}

						Intent intent = new Intent(appContext,
								Socket_Player.class);
						String p2pId = webcam.remark;
						String password = webcam.secret;
						int type = webcam.onlineState;
						String ipaddr = webcam.ip;
						
						Bundle bundle = new Bundle();
						bundle.putString("stkp2pid", p2pId);
						bundle.putString("stkp2ppass", password);
						bundle.putInt("nettype", type);
						bundle.putString("ipaddr", ipaddr);
						ArrayList<String> serverlist = new ArrayList<String>();
						// stunClient may be null here because onPause clears it and StartConnection
						// does not recreate it.
						if (stunClient == null) {
							stunClient = new StunClient(msgHandler);
						}
						// Only the first two entries of the server array go into SERVERLIST. If
						// getServer returns null, SERVERLIST is sent as null.
						String[] server = stunClient.getServer();
						if (server != null) {
							serverlist.add(server[0]);
							serverlist.add(server[1]);

						} else {
							serverlist = null;
						}

						bundle.putStringArrayList("SERVERLIST", serverlist);
						intent.putExtras(bundle);
						// NO_HISTORY keeps Socket_Player out of the back stack once the user
						// leaves it.
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						overridePendingTransition(R.anim.zoom_enter,
								R.anim.other_exit);
						
						
						break;
					}
				} else if (i == myWebcamList.size() + 1
						&& v.getId() == R.id.btnManageWiFi) {
					// MainSlide's stored AP SSID, BSSID, SSID and password are set to null before
					// the dialog opens.
					MainSlide.M_APSSID = null;
					MainSlide.M_BSSID = null;
					MainSlide.M_SSID = null;
					MainSlide.M_Pasword = null;
					mkInterfaceType = 1;
					showConfigWiFiManageDialog();
				} else if (i == myWebcamList.size() && v.getId() == R.id.btnWebcam) {
					mkInterfaceType = 0;
					bNeedDestroy = true;
					AddWebcamClicked();

				}
			}

		});
		mWifiFilter = new IntentFilter();
		mWifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

		mWifiReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				onWifiStateChanged(context, intent);

			}
		};
		registerReceiver(mWifiReceiver, mWifiFilter);
		// The text depends on the camera count. With 0 cameras it is the app-running text with the
		// app name, and with 3 cameras it is the camera-running text with 3.
		showNotification(myWebcamList.size() == 0 ? String.format(
				getText(R.string.ntfAppRunning).toString(),
				getText(R.string.app_name).toString()) : String.format(
				getText(R.string.ntfCameraRunning).toString(),
				myWebcamList.size()));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Id 1 is the per-camera menu and id 2 is the media-format list. Any other id returns
		// null.
		switch (id) {
		case 1: {
			AlertDialog.Builder b1 = new AlertDialog.Builder(this);
			b1.setTitle(R.string.title_webcam);
			b1.setItems(R.array.select_dialog_items,
					new com.gallazo.w_dvp2p_hd.ItemMenuClickListener2(this));
			dialog = b1.create();
			break;
		}
		case 2: {
			AlertDialog.Builder b2 = new AlertDialog.Builder(this);
			b2.setTitle(R.string.selMediaFormat);
			b2.setItems(R.array.select_media_items,
					new OnMediaFormatClickListener());
			dialog = b2.create();
			break;
		}
		}

		return dialog;
	}

	class OnMediaFormatClickListener implements
			DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int item) {
			if (item == 0) {

			} else if (item == 1) {

			}
		}
	}

	class ItemMenuClickListener2 implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int item) {
			// Item 0 opens the editor in mode 1 for the selected camera, passing its id as a
			// string in wcid. Item 1 opens the camera through openDevice.
			if (item == 0) {
				Intent intent = new Intent(appContext, EditUrlActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("Edit_Mode", 1);
				WebcamInfo webcam = myWebcamList
						.get(selectedPosition);
				bundle.putString("wcid", "" + webcam.getId());
				intent.putExtras(bundle);
				startActivityForResult(intent, m_nRequestCodeForEditCam);

			} else if (item == 1) {
				WebcamInfo webcam = myWebcamList
						.get(selectedPosition);
				openDevice(webcam.remark);
			}
		}
	}

	class MyMenuClickListener1 implements DialogInterface.OnClickListener {
		private int Index;

		public MyMenuClickListener1(int index) {
			Index = index;
		}

		/**
		 * Index is fixed when the long-press dialog opens. The camera is deleted by its
		 * wcid, and the list is then reloaded.
		 */
		public void onClick(DialogInterface dialog, int item) {
			mDBWebcam.deleteWebcam("" + myWebcamList
					.get(Index).getId());

			refreshcameraList();

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A single submenu holds Add and About. Its overflow icon is always shown in the action
		// bar.
		menu.clear();
		SubMenu menuManage = menu.addSubMenu("");
		menuManage.add(0, MENU_ADD, 1, getText(R.string.addwebcam).toString());
		menuManage.add(0, MENU_ABOUT, 2, getText(R.string.menu_about)
				.toString());

		MenuItem themMenuItem = menuManage.getItem();
		themMenuItem.setIcon(R.drawable.ic_menu_overflow);
		themMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ADD: {

			AddWebcamClicked();
			break;
		}
		case MENU_ABOUT: {
			final AboutDialog dlg = new AboutDialog(this,
					getText(R.string.dialog_AboutMe).toString(), getResources()
							.getString(R.string.version_name), "");
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelNotifications();
		unregisterReceiver(mWifiReceiver);
		// IOTC is deinitialized only when initialized is true.
		if (initialized) {
			IOTCAPIs.IOTC_DeInitialize();
			System.out.printf("StreamClient exit...\n");
		}

	}

	/**
	 * Acts only while connectState is 1 and the device is connected. A match needs the connected
	 * SSID to equal the hotspot name or contain it. For example, hotspot W123 matches a connected
	 * SSID of W123-5G. The state is set to 2 before the thread starts, so a later broadcast can't
	 * start a second Connectwifi.
	 */
	protected void onWifiStateChanged(Context context, Intent intent) {

		String action = intent.getAction();
		if (connectState == 1) {
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				if (connectedToWifi(intent)) {
					wifiAdmin.refreshConnectionInfo();
					String connectedSSID = wifiAdmin.getConnectedSsid();
					if (hotspotName.equals(connectedSSID)
							|| connectedSSID.contains(hotspotName)) {
						connectState = 2;
						new Thread(Connectwifi).start();
					}
				}

			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks first. Exit finishes the activity, run in background moves the task back and
		// keeps the activity alive, and cancel only closes the dialog. Returning true stops the
		// default back action.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getText(R.string.dialog_Exit));
			builder.setPositiveButton(getText(R.string.btnExit),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
			builder.setNeutralButton(getText(R.string.btnRunInBackground),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							moveTaskToBack(true);
						}
					});
			builder.setNegativeButton(getText(R.string.btnCancel),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	// back from the live view, which saves a new thumbnail for its camera
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloading here also keeps each camera's onlineState through the carry-over in
		// refreshcameraList.
		refreshcameraList();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		StartConnection("");
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		// The STUN client is stopped and released on every pause.
		if (stunClient != null) {
			// The StunClient is stopped before its reference is dropped, so no lookup keeps
			// running after a pause.
			stunClient.stopFind();
			stunClient = null;
		}
	}

}
