/*
 * Runs the live-view screen for a camera reached either over the local network or through a P2P
 * ID, chosen from the launch extras in onCreate. onCreate works out the device address, starts the
 * video player on the texture view and wires the toolbar buttons, while onResume and onPause start
 * and stop the socket link, the player and a wake lock. Commands go out through the CommandSender
 * after currentCommand and commandParam are set, or as raw packets built in sendCommand;
 * startTimer fills commandQueue and schedules a task every 150 ms. Replies arrive in
 * handleResponse, which updates shared status fields and posts what codes to messageHandler.
 * Helpers poll Wi-Fi state for up to 30 seconds to rejoin networks taken from a reply, a QR code
 * or saved preferences.
 */
package com.gallazo.w_dvp2p_hd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Static fields hold device capabilities and status shared by all instances of this activity,
 * while instance fields track UI, link, command and gesture state.
 */
public class Socket_Player extends Activity
{
    /**
     * Static, so the socket and its streams are shared by every instance of this activity; onPause
     * (local links only) and onDestroy close them and set them to null.
     */
    static Socket socket;
    static DataOutputStream outputStream;
    static DataInputStream inputStream;
    /**
     * Selects the decoding path: "HW" picks the hardware layout, creates iconView and viewPanel,
     * and asks for a snapshot on Back; onCreate replaces it with "SWFFMPEG" below SDK 16, and
     * being static the change stays for later instances.
     */
    public static String decodeType = "HW";
    public static String videoCodec = "H264";
    /**
     * Only the exact value "TCP" starts the playback player; every other value, the default
     * included, starts the RTSP player.
     */
    public static String transport = "AUTO";
    public static int maxLevel = 100;
    public static int sampleRate = 8000;
    public static int soundMode = 0;
    public static int motionEnabled = 0;
    public static int sdkVersion = 0;
    public static int deviceType = 0;
    /**
     * Set to 3 when the firmware version has F at index 15; showOptionDialog then offers the
     * second resolution list.
     */
    public static int resolutionType = 2;
    public static int streamType = 1;
    /**
     * Holds the 164-byte body of an 0xFF,19 reply, copied from reply offset 4;
     * connectToApFromBuffer reads bytes 0 to 31 as a zero-terminated SSID and bytes 32 to 159 as a
     * zero-terminated password.
     */
    static final byte[] responseBuffer = new byte[164];
    /**
     * Battery, picture count and seconds are filled from code 37 replies in handleResponse; both
     * counts are zeroed while the SD card is flagged missing or full.
     */
    public static int batteryLevel = 0;
    public static int pictureCount = 0;
    public static int secondsRemaining = 0;
    /**
     * Record time choices in seconds: 60, 180 and 300 are 1, 3 and 5 minutes.
     */
    public static final int[] recordTimeOptions = {60, 180, 300};
    public static int timeoutSeconds = 30;
    public static int autoCommandFlag = 0;

    public Dialog waitDialog;
    public ProgressDialog searchProgressDialog;
    public ProgressDialog connectProgressDialog;
    private RelativeLayout leftToolbar;
    private RelativeLayout rightToolbar;
    private RelativeLayout bottomToolbar;
    private ImageButton resolutionButton;
    private ImageButton picSizeButton;
    private ImageButton advanceButton;
    private ImageButton awbButton;
    ImageButton albumButton;
    ImageButton shotButton;
    ImageButton modeButton;
    ImageButton snapshotButton;
    private ImageButton passwordButton;
    private ImageButton shareButton;
    private ImageButton aboutButton;
    ImageButton muteButton;
    SeekBar brightnessSeekBar;
    private ImageButton dimButton;
    private ImageButton brightButton;

    public ProgressDialog loadingProgressDialog;
    public AlertDialog alertDialog;
    public SharedPreferences prefs;
    public String resolutionSetting;
    String ssidTemp;
    String passwordTemp;
    String modeTemp;
    private PowerManager.WakeLock wakeLock;
    WifiAdmin wifiHelper;
    int scanCount;

    public MyTextureView videoView;
    public IconView iconView;
    public RelativeLayout viewPanel;

    Intent launchIntent;
    Bundle extras;
    /**
     * deviceIp comes from the ipaddr extra, the Wi-Fi gateway or a guessed .254 address;
     * devicePort is set in onCreate and parsed with Integer.parseInt wherever a port number is
     * needed.
     */
    String deviceIp;
    String devicePort;

    /**
     * 1 when the nettype extra is 1 or absent (local link with socket, polling and Wi-Fi checks),
     * otherwise 2 (P2P player started by p2pId).
     */
    public int connectionType = 0;
    public int sessionState = 0;
    /**
     * Camera database; saveSnapshot writes preview bitmaps into it.
     */
    WebcamDatabase webcamDatabase = new WebcamDatabase(this);
    public boolean debugMode = false;
    private boolean toolbarVisible = true;
    /**
     * Set to 1 in onCreate when the address had to be guessed from a 192.168 host address;
     * reconnectWifi uses it to choose between probing the subnet and rejoining the saved SSID.
     */
    public int netLinkMode = 0;
    public boolean recordEnabled = true;
    /**
     * 1 selects video handling and 2 snapshot handling in onCommandClick and the advanced menu.
     */
    public int captureMode = 1;
    public int burstCount = 1;
    public int audioOn = 1;
    String logTag = "SocketPlayer";
    /**
     * Progress flags for the Wi-Fi helpers: each is set to 2 on success, and onActivityResult sets
     * qrStatus to 1 before starting the QR link task.
     */
    public int searchStatus = 0;
    public int apStatus = 0;
    public int qrStatus = 0;
    public String wifiSsid = "";
    public String wifiPassword = "";
    private AlphaAnimation blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
    WebcamInfo webcamInfo = new WebcamInfo();
    /**
     * Gesture state: downPoint is where the finger landed, movePoint the last position seen,
     * pinchDistance the last two-finger spacing.
     */
    TouchMode touchMode = TouchMode.NONE;
    PointF dragPoint = new PointF();
    Point downPoint = new Point();
    Point movePoint = new Point();
    Point anchorPoint = new Point();
    float scale = 1.0f;
    float pinchDistance = 0.0f;
    boolean connectDone = false;
    /**
     * Raw address byte arrays filled by scanLocalAddresses, four bytes each for IPv4.
     */
    private List hostAddresses = new ArrayList();
    /**
     * Callers set currentCommand and commandParam before calling send(), so the sender works from
     * those two fields.
     */
    CommandSender dispatcher = new CommandSender(this);
    public boolean recordingStatus = false;
    public boolean sdCardUnavailable = false;
    public boolean sdCardFull = false;
    public boolean snapping = false;
    public boolean sdCardBusy = false;
    public boolean recordConfirmed = false;
    public boolean connecting = false;
    public boolean rootGranted = false;
    private int currentStep = 0;
    private int nextStep = 1;
    /**
     * 192 marks the idle state: sendCommandIfIdle and the first branch of onCommandClick send only
     * then, the dialog methods force it, and an 0xFF,26 reply restores it. nextCommand and
     * nextParam hold a choice made while a poll command is current.
     */
    int currentCommand = 0;
    int nextCommand = 0;
    int commandParam = 0;
    int nextParam = 0;
    /**
     * timer and timerTask are created together in startTimer and cleared together in stopTimer;
     * both being null means no polling is running.
     */
    public Timer timer = null;
    public TimerTask timerTask = null;
    /**
     * Latest setting value read back from a reply; for param 80 its low byte is also what
     * sendCommand transmits.
     */
    public int settingValue = 0;
    public int motionEnable = 0;
    public String firmwareVersion = "";
    public int dialogCommand = 0;
    public int pollCount = 0;
    int motionFlag = 0;
    int motionLevel = 0;
    int irFlag = 0;
    int tapCount = 0;
    long touchDownTime = 0;
    /**
     * Set once onCreate has started the player and read the preferences.
     */
    public boolean initialized = false;
    int albumRequested = 0;
    private String qrPrefix = "link";
    String qrSsid = "";
    private String qrPassword = "";
    public String pendingSsid = "";
    public int pendingCode = 0;
    public String deviceNumber = "";
    public String personNumber = "";
    int sendIndex = 0;
    byte sendFlag = 1;
    public String p2pId = "";
    public String cameraPassword = "";
    public int versionIndex = 0;
    /**
     * TouchPoint entries, each carrying a command code; startTimer refills it and removeCommand
     * takes entries out by code.
     */
    public ArrayList commandQueue = new ArrayList();
    public int videoMode = 0;
    public int maxZoom = 3;
    public int whiteBalance = 0;
    public int snapMode = 1;
    /**
     * Every reply decoded by handleResponse reaches the UI thread through this handler as a what
     * code; onCreate also hands it to videoView and iconView.
     */
    public Handler messageHandler = new MessageHandler2(this);
    public int retryCount = 0;
    public int errorCount = 0;
    public boolean fullscreen = false;

    /**
     * Each listener is built once per instance with this activity and attached to its button in
     * onCreate.
     */
    private SeekBar.OnSeekBarChangeListener brightnessListener = new ProgressSeekStopListener(this);
    private View.OnClickListener resolutionListener = new ChannelOneClickListener(this);
    private View.OnClickListener picSizeListener = new ChannelTwoClickListener(this);
    private View.OnClickListener awbListener = new ChannelThreeClickListener(this);
    private View.OnClickListener dimListener = new ProgressDecrementListener(this);
    private View.OnClickListener brightListener = new ProgressIncrementListener(this);
    private View.OnClickListener advanceListener = new ModeSwitchClickListener2(this);
    private View.OnClickListener passwordListener = new StopClickListener(this);
    private View.OnClickListener shareListener = new FlagClickListener(this);
    private View.OnClickListener albumListener = new RecordClickListener(this);
    private View.OnClickListener aboutListener = new ScaleClickListener(this);
    private View.OnClickListener shotListener = new CaptureClickListener(this);
    private View.OnClickListener snapshotListener = new SnapshotClickListener(this);
    private View.OnClickListener modeListener = new ModeSwitchClickListener(this);
    private View.OnClickListener muteListener = new MuteClickListener(this);
    Runnable authRunnable = new LanAuthTask(this);
    Runnable rootCheckRunnable = new RootCheckTask(this);
    private Runnable connectRunnable = new SocketConnectTask(this);
    Runnable closeRunnable = new CloseConnectionsTask(this);
    /**
     * Runnables for background threads; onResume starts connectRunnable on a new thread for local
     * links.
     */
    Runnable resetRunnable = new ResetStateTask(this);

    /**
     * Returns the straight-line distance between pointers 0 and 1, e.g. pointers at (0,0) and
     * (30,40) give 50. The event must carry at least two pointers, as in the pinch cases of
     * onTouchEvent.
     */
    private float calcSpacing(MotionEvent event)
    {
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float)Math.sqrt((x * x) + (y * y));
    }

    /**
     * Reads four bytes as a big-endian int; the 0xff masks keep negative bytes from sign-extending
     * into the upper bits. Bytes 00 00 01 2C give 300.
     */
    private int readInt(byte[] bytes, int offset)
    {
        return (bytes[offset] & 0xff) << 0x18 | (bytes[offset + 1] & 0xff) << 0x10 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }

    /**
     * Builds a new cancelable dialog with the animated window style, fills it with the
     * tip_wifiinit string, shows it and returns it.
     */
    Dialog showWaitDialog(Dialog dialog, String message, boolean flag)
    {
        Dialog dialog1 = new Dialog(this, R.style.Dialog);
        Window window = dialog1.getWindow();
        WindowManager.LayoutParams layoutparams = window.getAttributes();
        layoutparams.windowAnimations = R.style.AnimatedDialog;
        dialog1.setContentView(R.layout.dialog_wait);
        dialog1.setCancelable(true);
        ((TextView)dialog1.findViewById(R.id.dialog_msg)).setText(getString(R.string.tip_wifiinit));
        dialog1.show();
        return dialog1;
    }

    /**
     * Saves the current command into dialogCommand and forces the idle value 192, so the dialog's
     * listeners can send. The inverted bar works like this: max 10 and value 3 give progress 7.
     */
    final void showDetectionDialog(int motionFlag, int irFlag, int maxValue, int value)
    {
        LayoutInflater layoutinflater;
        CheckBox checkbox;
        CheckBox checkbox1;
        SeekBar seekbar;
        dialogCommand = currentCommand;
        currentCommand = 192;
        layoutinflater = (LayoutInflater)getSystemService("layout_inflater");
        View view = layoutinflater.inflate(R.layout.detection_dialog, null);
        alertDialog = (new android.app.AlertDialog.Builder(this)).setView(view).create();
        alertDialog.show();
        alertDialog.setOwnerActivity(this);
        WindowManager.LayoutParams layoutparams = alertDialog.getWindow().getAttributes();
        // The dialog is 80% opaque and dims the screen behind it by half.
        layoutparams.alpha = 0.8F;
        layoutparams.dimAmount = 0.5F;
        alertDialog.getWindow().setAttributes(layoutparams);
        checkbox = view.findViewById(R.id.cbMD);
        // Each checkbox shows its flag as checked only when the flag is exactly 1; any other value
        // shows it cleared.
        if (motionFlag == 1)
            checkbox.setChecked(true);
        else
            checkbox.setChecked(false);
        checkbox1 = view.findViewById(R.id.cbIR);
        if (irFlag == 1)
            checkbox1.setChecked(true);
        else
            checkbox1.setChecked(false);
        // The apply listeners receive their own checkbox so they can read its state when clicked.
        checkbox.setOnClickListener(new CheckBoxApplyListener(this, checkbox));
        checkbox1.setOnClickListener(new AltCheckBoxApplyListener(this, checkbox1));
        seekbar = view.findViewById(R.id.SeekBarMotionsense);
        seekbar.setMax(maxValue);
        // the bar shows the inverse of the sensitivity value
        seekbar.setProgress(maxValue - value);
        seekbar.setOnSeekBarChangeListener(new InvertedSeekListener(this, seekbar));
    }

    /**
     * Saves the current command into dialogCommand and forces the idle value 192, so the seek
     * listener can send.
     */
    void showSeekBarDialog(String label, int max, int progress)
    {
        LayoutInflater layoutinflater;
        dialogCommand = currentCommand;
        currentCommand = 192;
        layoutinflater = (LayoutInflater)getSystemService("layout_inflater");
        View view = layoutinflater.inflate(R.layout.seekbar_dialog, null);
        alertDialog = (new android.app.AlertDialog.Builder(this)).setView(view).create();
        alertDialog.show();
        alertDialog.setOwnerActivity(this);
        WindowManager.LayoutParams layoutparams = alertDialog.getWindow().getAttributes();
        layoutparams.alpha = 0.8F;
        layoutparams.dimAmount = 0.5F;
        alertDialog.getWindow().setAttributes(layoutparams);
        SeekBar seekbar;
        ((TextView)view.findViewById(R.id.TextMySeekBar)).setText(label);
        seekbar = view.findViewById(R.id.MySeekBar);
        seekbar.setMax(max);
        seekbar.setProgress(progress);
        seekbar.setOnSeekBarChangeListener(new ParamSeekListener(this));
    }

    /**
     * Same big-endian read as readInt; handleResponse uses it for the counters in code 37 replies,
     * e.g. bytes 0x00 0x00 0x01 0x2C at offset 6 give 300 seconds.
     */
    int readIntAt(byte bytes[], int offset)
    {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }

    /**
     * Sends only when no command is current (192); otherwise the request is dropped, not queued,
     * so a call while 12306 is current does nothing.
     */
    void sendCommandIfIdle(int code, int param)
    {
        if(currentCommand == 192)
        {
            currentCommand = code;
            commandParam = param;
            dispatcher.send();
        }
    }

    /**
     * Builds a raw packet chosen by param and hands it to the player's stun client. Packets start
     * with a 4-byte header whose byte 3 is the payload length, as the 80 packet (length 1) and the
     * 0xff03 packet show. A param with no branch builds nothing and sends nothing.
     */
    final void sendCommand(int code, int param)
    {
        byte[] obj = null;
        if (param == 18) {
            obj = new byte[] {0, 18, 0, 0};
        } else if (param == 37) {
            obj = new byte[] {0, 37, 0, 0};
        } else if (param == 160) {
            obj = new byte[] {0, (byte)160, 0, 0};
        } else if (param == 16) {
            obj = new byte[] {0, 16, 0, 0};
        } else if (param == 80) {
            // settingValue is sent as one byte, its low 8 bits. For example, 180 goes out as 0xB4.
            obj = new byte[] {0, 80, 0, 1, (byte)settingValue};
        } else if (param == 0xff03) {
            // Layout: 0xFF, 3, 0, length after the header, a five-byte field preceded by its
            // length 5, then the password length and its characters one byte each (the low 8 bits
            // of each char). A six-character password gives 17 bytes with byte 3 equal to 13.
            int length = cameraPassword.length();
            obj = new byte[length + 11];
            obj[0] = (byte)255;
            obj[1] = 3;
            obj[2] = 0;
            obj[3] = (byte)(obj.length - 4);
            obj[4] = 5;
            obj[5] = 97;
            obj[6] = 100;
            obj[7] = 109;
            obj[8] = 105;
            obj[9] = 110;
            obj[10] = (byte)cameraPassword.length();
            for (int i = 0; i < cameraPassword.length(); i++) {
                obj[i + 11] = (byte)cameraPassword.charAt(i);
            }
        }
        if (obj != null) {
            videoView.stunClient.enqueuePacket(obj, obj.length, 0);
        }
    }

    /**
     * Plays the raw resource named "shutter" + which, e.g. which 2 plays shutter2. An unknown name
     * yields id 0, the open then fails, and the failure is only logged. The player is released
     * when the sound ends or fails, and the descriptor is closed either way.
     */
    final void playShutterSound(int which)
    {
        String packageName = getPackageName();
        int resourceId = getResources().getIdentifier("shutter" + which, "raw", packageName);
        MediaPlayer mp = new MediaPlayer();
        try (AssetFileDescriptor afd = getResources().openRawResourceFd(resourceId))
        {
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The completion listener releases the player only after playback finishes, so the
            // method returns while the sound is still playing.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
            mp.prepare();
            mp.start();
        }
        catch (Exception e)
        {
            mp.release();
            e.printStackTrace();
        }
    }

    /**
     * Schedules a relaunch of this activity 2 s from now with an RTC alarm, then finishes.
     * FLAG_CANCEL_CURRENT replaces any earlier pending relaunch.
     */
    final void restartApp()
    {
        logMessage(3, "restart application in");

        Intent restartIntent = new Intent(getApplicationContext(), Socket_Player.class);
        // The launch extras go along, so the relaunched instance sees the same nettype, address
        // and P2P credentials; onCreate replaces a missing bundle with an empty one, so extras is
        // set.
        restartIntent.putExtras(extras);
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0x1E240, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarm = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device; the relaunch fires once, at least
        // 2000 ms from now.
        alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pIntent);
        finishActivity();
    }

    /**
     * Blocks for up to about 30 seconds, sleeping 1 s per pass, so it must run off the UI thread.
     * With netLinkMode 0 it waits for Wi-Fi and then probes the guessed .254 host; otherwise it
     * rejoins the saved SSID.
     */
    final void reconnectWifi()
    {
        int hostCount;

        try {
            if (netLinkMode == 0) {
                String gatewayAddress = null;
                int elapsed = 30;
                while (elapsed > 0) {
                    if (wifiHelper.isWifiConnected()) {
                        searchStatus = 2;
                        // Once Wi-Fi is up, the remaining budget shrinks to at most 10 passes, and
                        // searchStatus is already 2 even if the probe below never succeeds.
                        if (elapsed > 10) {
                            elapsed = 10;
                        }

                        hostCount = scanLocalAddresses();
                        if (hostCount > 0 ) {
                            for (int i = 0; i < hostCount; i++) {
                                if (((((byte[])hostAddresses.get(i))[0] & 0xff) == 0xC0)
                                        && ((((byte[])hostAddresses.get(i))[1] & 0xff) == 0xA8)) {
                                    gatewayAddress = (((byte[])hostAddresses.get(i))[0] & 0xff)
                                            + "." + (((byte[])hostAddresses.get(i))[1] & 0xff)
                                            + "." + (((byte[])hostAddresses.get(i))[2] & 0xff)
                                            + ".254";
                                    break;
                                }
                            }
                        }

                        if (gatewayAddress != null) {
                            try {
                                Socket testSocket = new Socket();
                                // A connect that completes within 3000 ms sets elapsed to 0, so
                                // the decrement below drops it to -1 and the loop ends after one
                                // more sleep.
                                testSocket.connect(new InetSocketAddress(gatewayAddress, Integer.parseInt(devicePort)), 3000);
                                elapsed = 0;
                                testSocket.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    elapsed--;
                    Thread.sleep(1000);
                }
            } else {
                // Rejoins the network whose SSID saveWifiSettings stored under oldssid, then polls
                // each second for up to 30 passes until that SSID is connected with a nonzero IP.
                relinkOldAp();

                // An empty saved SSID skips the wait entirely and leaves searchStatus unchanged.
                String previousSsid = prefs.getString("oldssid", "");
                if (!previousSsid.isEmpty()) {
                    int remaining = 30;
                    while (remaining > 0) {
                        wifiHelper.refreshConnectionInfo();
                        logMessage(3, "relink, now ssid:" + wifiHelper.getConnectedSsid() + ",ip:" + wifiHelper.getIpAddress());
                        if ((wifiHelper.getConnectedSsid() != null)
                                && (wifiHelper.getConnectedSsid().equals(previousSsid))
                                && (wifiHelper.getIpAddress() != 0)) {
                            searchStatus = 2;
                            break;
                        }

                        remaining--;
                        Thread.sleep(1000);
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads SSID and password from responseBuffer, joins that network and polls up to 30 times,
     * once per second. apStatus becomes 2 only after one poll has seen no, empty or unknown SSID
     * and a later poll sees the target with an IP, so staying on the previous network never
     * counts.
     */
    final void connectToApFromBuffer()
    {
        byte[] ssidBytes;
        byte[] passwordBytes;
        String ssid;
        String password;
        boolean isConnected;
        boolean disconnected;
        int remaining;
        int ssidLength = 0;
        int passwordLength = 0;

        try
        {
            // Scans at most 32 bytes for the terminating zero, e.g. CAM1 followed by 0 gives
            // length 4.
            for (;ssidLength < 32 && responseBuffer[ssidLength] != 0; ssidLength++)
            {
            }
            // an unterminated field is treated as empty
            if (ssidLength >= 32)
                ssidLength = 0;
            for (;passwordLength < 128 && responseBuffer[32 + passwordLength] != 0; passwordLength++)
            {
            }
            if (passwordLength >= 128)
                passwordLength = 0;
            ssidBytes = new byte[ssidLength];
            System.arraycopy(responseBuffer, 0, ssidBytes, 0, ssidLength);
            passwordBytes = new byte[passwordLength];
            System.arraycopy(responseBuffer, 32, passwordBytes, 0, passwordLength);
            // The byte arrays become Strings in the platform default charset.
            ssid = new String(ssidBytes);
            password = new String(passwordBytes);
            wifiHelper.connectToNetwork(ssid, password, 3);
            disconnected = false;
            remaining = 30;
            while (remaining > 0) {
                isConnected = false;
                wifiHelper.refreshConnectionInfo();
                // The match is by prefix: the connected SSID with its quotes removed must start
                // the target, e.g. target CAM_01 and connected "CAM_01" match.
                if ((wifiHelper.getConnectedSsid() != null) && (ssid.indexOf(wifiHelper.getConnectedSsid().replace("\"", "")) == 0)) {
                    isConnected = true;
                }
                if ((isConnected) && (wifiHelper.getIpAddress() != 0)) {
                    if (disconnected) {
                        apStatus = 2;
                        break;
                    }
                } else if ((wifiHelper.getConnectedSsid() == null) || (wifiHelper.getConnectedSsid().isEmpty()) || (wifiHelper.getConnectedSsid().equals(WifiManager.UNKNOWN_SSID))) {
                    disconnected = true;
                }
                remaining--;
                Thread.sleep(1000);
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Joins the SSID and password parsed from the QR code and polls once per second for up to 30
     * passes; qrStatus becomes 2 on the first poll that shows a prefix-matching SSID with a
     * nonzero IP, with no prior disconnect needed. On timeout qrStatus keeps its value.
     */
    final void connectQrWifi()
    {
        try
        {
            wifiHelper.connectToNetwork(qrSsid, qrPassword, 3);
            int remaining = 30;
            while (remaining > 0)
            {
                wifiHelper.refreshConnectionInfo();
                if ((wifiHelper.getConnectedSsid() != null) && (qrSsid.indexOf(wifiHelper.getConnectedSsid().replace("\"", "")) == 0)
                        && (wifiHelper.getIpAddress() != 0)) {
                    qrStatus = 2;
                    return;
                }
                remaining--;
                Thread.sleep(1000);
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Waits at most 5 seconds for connectDone, checking once per second; it returns early once the
     * flag is true and gives the caller no sign of which case happened.
     */
    final void waitForConnect()
    {
        int remaining = 5;
        try
        {
            while (remaining > 0 && !connectDone)
            {
                remaining--;
                Thread.sleep(1000);
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    final void finishActivity()
    {
        finish();
    }


    /**
     * Opens a plain dialog three quarters of the screen wide and full height; the OK listener gets
     * both edit fields and the dialog, the cancel listener gets the dialog.
     */
    private void showNumberSettingDialog()
    {
        final Dialog dialog;
        int width;
        int height;
        WindowManager.LayoutParams lp;
        final EditText devNumberField;
        final EditText personNumberField;
        Button cancelBtn;
        Button okBtn;

        dialog = new Dialog(this);
        dialog.setContentView(R.layout.config_numbersetting);
        dialog.setTitle(getText(R.string.dialogtitle_number));

        width = getWindowManager().getDefaultDisplay().getWidth();
        height = getWindowManager().getDefaultDisplay().getHeight();

        lp = dialog.getWindow().getAttributes();
        lp.width = width * 3 / 4;
        lp.height = height;
        dialog.getWindow().setAttributes(lp);

        devNumberField = dialog.findViewById(R.id.editDevNumber);
        personNumberField = dialog.findViewById(R.id.editPersonNumber);
        cancelBtn = dialog.findViewById(R.id.btnCancel);
        okBtn = dialog.findViewById(R.id.btnOK);
        devNumberField.requestFocus();

        okBtn.setOnClickListener(new CredentialCheckListener(this, devNumberField, personNumberField, dialog));
        cancelBtn.setOnClickListener(new ResetAndDismissListener(this, dialog));

        dialog.show();
    }

    /**
     * Refills hostAddresses with the raw bytes of every non-loopback address on every interface
     * and returns how many it added, so the count equals the list size. On SocketException it logs
     * and returns the count gathered so far.
     */
    private int scanLocalAddresses()
    {
        int total;
        hostAddresses.clear();
        total = 0;
        try
        {
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
            for (; interfaces.hasMoreElements(); )
            {
                NetworkInterface iface = (NetworkInterface)interfaces.nextElement();
                Enumeration addresses = iface.getInetAddresses();
                for (; addresses.hasMoreElements();)
                {
                    InetAddress addr = (InetAddress)addresses.nextElement();
                    if (!addr.isLoopbackAddress())
                    {
                        total++;
                        hostAddresses.add(addr.getAddress());
                    }
                }
            }

        }
        catch (SocketException e)
        {
            logMessage(4, "search" + e.toString());
        }
        return total;
    }

    /**
     * Only on the hardware path: fresh video and audio frame queues replace the old ones before
     * the decoder thread is stopped; any exception is printed and ignored.
     */
    public void initDecoders()
    {
        try
        {
            if (decodeType.equals("HW"))
            {
                videoView.videoQueue = new FrameQueue();
                videoView.audioQueue = new FrameQueue();
                videoView.stopDecoderThread();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * type picks the list and code the preselected position; each dialog replaces alertDialog, so
     * dismissAlert closes the latest one. Widths are set after show(), at two thirds of the
     * screen, or half for type 11. A type with no case shows nothing.
     */
    public void showOptionDialog(int type, int code)
    {
        DisplayMetrics dm;
        AlertDialog.Builder builder;
        WindowManager.LayoutParams lp;
        int width;
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        switch (type) {
            case 1:
                builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                // width holds an array resource id here, switched to the second resolution list
                // when resolutionType is 3.
                width = R.array.select_dialog_resolutions_HD;
                if (resolutionType == 3) {
                    width = R.array.select_dialog_resolutions_FH;
                }
                builder.setTitle(R.string.dialogtitle_resolution);
                builder.setSingleChoiceItems(width, code, new ResolutionDialogListener(this));
                alertDialog = builder.create();
                alertDialog.show();
                lp = alertDialog.getWindow().getAttributes();
                lp.width = dm.widthPixels * 2 / 3;
                alertDialog.getWindow().setAttributes(lp);
                return;

            case 2:
                builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                builder.setTitle(R.string.dialogtitle_awb);
                builder.setSingleChoiceItems(R.array.select_dialog_awb, code, new IndexDialogListener(this));
                alertDialog = builder.create();
                alertDialog.show();
                lp = alertDialog.getWindow().getAttributes();
                lp.width = dm.widthPixels * 2 / 3;
                alertDialog.getWindow().setAttributes(lp);
                return;

            case 3:
                builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                builder.setTitle(R.string.dialogtitle_rectime);
                builder.setSingleChoiceItems(R.array.select_rectimes, code, new ArrayOptionDialogListener(this));
                alertDialog = builder.create();
                alertDialog.show();
                lp = alertDialog.getWindow().getAttributes();
                lp.width = dm.widthPixels * 2 / 3;
                alertDialog.getWindow().setAttributes(lp);
                return;

            case 4:
                builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                builder.setTitle(R.string.dialogtitle_freq);
                builder.setSingleChoiceItems(R.array.select_freq, code, new ValueDialogListener(this));
                alertDialog = builder.create();
                alertDialog.show();
                lp = alertDialog.getWindow().getAttributes();
                lp.width = dm.widthPixels * 2 / 3;
                alertDialog.getWindow().setAttributes(lp);
                return;

            case 5:
                builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                builder.setTitle(R.string.dialogtitle_snap);
                builder.setSingleChoiceItems(R.array.select_snap, code, new ModeDialogListener(this));
                alertDialog = builder.create();
                alertDialog.show();
                lp = alertDialog.getWindow().getAttributes();
                lp.width = dm.widthPixels * 2 / 3;
                alertDialog.getWindow().setAttributes(lp);
                return;

            case 6:
                builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                builder.setTitle(R.string.dialogtitle_apsetting);
                builder.setSingleChoiceItems(R.array.select_dialog_channel, code, new ParamDialogListener(this));
                alertDialog = builder.create();
                alertDialog.show();
                lp = alertDialog.getWindow().getAttributes();
                lp.width = dm.widthPixels * 2 / 3;
                alertDialog.getWindow().setAttributes(lp);
                return;

            case 11:
                builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                builder.setTitle(R.string.menu_settings);
                // Capture mode 2 gets the snapshot menu and any other value the video menu; the
                // same ItemDialogListener handles both.
                if (captureMode == 2) {
                    builder.setItems(R.array.advance_snapshot_menu, new ItemDialogListener(this));
                } else {
                    builder.setItems(R.array.advance_video_menu, new ItemDialogListener(this));
                }
                alertDialog = builder.create();
                alertDialog.show();
                lp = alertDialog.getWindow().getAttributes();
                lp.width = dm.widthPixels * 1 / 2;
                alertDialog.getWindow().setAttributes(lp);
                return;

            case 101:
                builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                // The camera code is turned into a list position first, e.g. code 20 preselects
                // position 4.
                width = codeToPicSize(code);
                builder.setTitle(R.string.dialogtitle_picturesize);
                builder.setSingleChoiceItems(R.array.select_dialog_picturesize, width, new BitrateDialogListener(this));
                alertDialog = builder.create();
                alertDialog.show();
                lp = alertDialog.getWindow().getAttributes();
                lp.width = dm.widthPixels * 2 / 3;
                alertDialog.getWindow().setAttributes(lp);
                return;
        }
    }

    /**
     * Levels 1 to 4 all go to Log.e under logTag; any other level is dropped.
     */
    public void logMessage(int level, String msg)
    {
        switch (level)
        {
            case 1:
                Log.e(logTag, msg);
                break;
            case 2:
                Log.e(logTag, msg);
                break;
            case 3:
                Log.e(logTag, msg);
                break;
            case 4:
                Log.e(logTag, msg);
                break;
        }
    }

    /**
     * Stores the bitmap in the camera database against the P2P id.
     */
    public void saveSnapshot(String p2pId, Bitmap bmp)
    {
        logMessage(1, "update snap :" + p2pId);
        webcamDatabase.updateSnapshot(p2pId, bmp);
    }

    /**
     * Decodes one reply: byte 1 is the command code and byte 4 the status. A first byte of 0xFF
     * (-1 as a signed byte) marks extended replies, matched on byte 1 alone. Branch order matters:
     * the specific code 18, 37, 81/89, 0x52 and 0xA0 branches come before the generic len > 4
     * branch, so replies they match never reach the setting handling. Null or one-byte input is
     * ignored.
     */
    public void handleResponse(byte[] data)
    {
        Message msg;
        if (data == null || data.length < 2) {
            return;
        }
        int len = data.length;
        if (data[0] == -1) {
            if (data[1] == 18) {
                msg = new Message();
                msg.what = 510;
                messageHandler.sendMessage(msg);
            } else if (data[1] == 19) {
                // Code 19 needs at least 168 bytes (4 header plus 164 body); a shorter reply is
                // dropped without a message. Code 26 posts nothing and only returns to idle.
                if (len >= 4 + responseBuffer.length) {
                    System.arraycopy(data, 4, responseBuffer, 0, responseBuffer.length);
                    msg = new Message();
                    msg.what = 514;
                    messageHandler.sendMessage(msg);
                }
            } else if (data[1] == 25) {
                msg = new Message();
                msg.what = 516;
                messageHandler.sendMessage(msg);
            } else if (data[1] == 26) {
                currentCommand = 192;
            } else if (data[1] == 27) {
                msg = new Message();
                msg.what = 516;
                messageHandler.sendMessage(msg);
            } else if (data[1] == 3) {
                if (len > 4) {
                    msg = new Message();
                    msg.what = 518;
                    // arg1 takes the signed byte, so a status of 0xC8 arrives as -56.
                    msg.arg1 = data[4];
                    messageHandler.sendMessage(msg);
                }
            } else if (data[1] == 0x4) {
                if (len > 4) {
                    msg = new Message();
                    msg.what = 519;
                    msg.arg1 = data[4];
                    messageHandler.sendMessage(msg);
                }
            } else {
                msg = new Message();
                msg.what = 238;
                messageHandler.sendMessage(msg);
            }
        } else if (data[1] == 18 && len > 5 && (data[5] == 1 || data[5] == 2 || data[5] == 6)) {
            recordingStatus = true;
            sdCardFull = false;
            sdCardUnavailable = false;
            snapping = false;
        } else if (data[1] == 37 && len >= 14 && data[4] == 0 && data[3] == 10) {
            batteryLevel = data[5];
            if (!(!sdCardUnavailable && !sdCardFull)) {
                pictureCount = 0;
                secondsRemaining = 0;
                logMessage(2, "CMD_ADVANCE_STATUS NO SD:" + sdCardUnavailable + "," + sdCardFull);
            } else {
                // Picture count is bytes 10 to 13 and seconds bytes 6 to 9, both big-endian;
                // batteryLevel keeps byte 5 as a signed value.
                pictureCount = readIntAt(data, 0xa);
                secondsRemaining = readIntAt(data, 6);
                logMessage(2, "battery:" + batteryLevel + ",pic:" + pictureCount + ",sec:" + secondsRemaining);
            }
        } else if (data[1] == 18 && len > 5 && data[5] == 3) {
            recordingStatus = false;
            sdCardFull = false;
            snapping = false;
            sdCardUnavailable = true;
        } else if (data[1] == 18 && len > 5 && data[5] == 0) {
            recordingStatus = false;
            sdCardFull = false;
            snapping = false;
            sdCardUnavailable = false;
        } else if (data[1] == 18 && len > 5 && data[5] == 4) {
            recordingStatus = false;
            sdCardFull = true;
            snapping = false;
            sdCardUnavailable = false;
            Toast.makeText(this.getApplicationContext(), "sd card no space", Toast.LENGTH_LONG).show();
        } else if (data[1] == 18 && len > 5 && data[5] == 5) {
            recordingStatus = false;
            sdCardFull = false;
            snapping = true;
            sdCardUnavailable = false;
        } else if ((data[1] == 81 || data[1] == 89) && len > 4 && (data[4] == 48 || data[4] == 0)) {
            logMessage(1, "0x51, 0x30, snapshot success");
            msg = new Message();
            msg.what = 247;
            messageHandler.sendMessage(msg);
        } else if ((data[1] == 81 || data[1] == 89) && len > 4 && (data[4] == 49 || data[4] == 1)) {
            msg = new Message();
            msg.what = 238;
            messageHandler.sendMessage(msg);
        } else if (data[1] == 0x52 && len > 4 && (data[4] == 48 || data[4] == 0)) {
            recordConfirmed = true;
            msg = new Message();
            msg.what = 241;
            messageHandler.sendMessage(msg);
        } else if (data[1] == 0x52 && len > 4 && data[4] == 49) {
            msg = new Message();
            msg.what = 238;
            messageHandler.sendMessage(msg);
        } else if (data[1] == -96 && len >= 21) {
            int j = data[3];
            int k = 4;
            // skip leading zero bytes of the version field
            do {
                if (k >= 21 || data[k] != 0) {
                    // The length is 21 - k, the bytes from the first nonzero one through byte 20;
                    // two leading zeros give k = 6 and 15 bytes, and an all-zero field ends with k
                    // = 21 and an empty string.
                    int versionLength = (17 - (k - 4)) + 0;
                    byte versionBytes[] = new byte[versionLength];
                    System.arraycopy(data, k, versionBytes, 0, versionBytes.length);
                    try {
                        firmwareVersion = new String(versionBytes, "ASCII");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    versionIndex = 0;
                    deviceType = 1;
                    logMessage(1, "ver:" + firmwareVersion);
                    // The checks and message 509 need at least 16 characters, which allows at most
                    // one leading zero; shorter versions still reset deviceType to 1 but post
                    // nothing.
                    if (firmwareVersion.length() >= 16) {
                        if (firmwareVersion.substring(15, 16).equals("F")) {
                            resolutionType = 3;
                        }
                        if (firmwareVersion.substring(0, 1).equals("4")) {
                            deviceType = 2;
                        }
                        msg = new Message();
                        msg.what = 509;
                        messageHandler.sendMessage(msg);
                    }
                    break;
                }
                k++;
            } while (true);
        } else if (len > 4) {
            // Generic branch: set commands (low byte 80 to 111) that succeed post nothing and
            // failures post 238. Setting replies (16 to 47) are handled only when long enough to
            // hold their value bytes.
            if (!(this.isSetCommand(data[1]) && (data[4] == 48 || data[4] == 0))) {
                if (this.isSetCommand(data[1]) && (data[4] == 49 || data[4] == 1)) {
                    this.logMessage(4, "send stop/start rec cmd failed");
                    msg = new Message();
                    msg.what = 238;
                    this.messageHandler.sendMessage(msg);
                } else if (this.isSettingCommand(data[1])) {
                    // Code 16 carries no value; 21 and 22 need bytes 5 and 6 (length above 6), the
                    // rest need byte 5 (length above 5).
                    boolean complete = data[1] == 16 || len > ((data[1] == 21 || data[1] == 22) ? 6 : 5);
                    if (data[4] == 0 && complete) {
                        msg = new Message();
                        msg.what = 252;
                        if (data[1] == 21) {
                            this.logMessage(1, "get rectime: " + data[5] + "," + data[6]);
                            // Record time is a 16-bit big-endian value, e.g. bytes 0x01 and 0x2C
                            // give 300.
                            this.settingValue = (data[5] & 0xff) * 256;
                            this.settingValue += data[6] & 0xff;
                            this.logMessage(1, "rectime=" + this.settingValue);
                        } else if (data[1] == 22) {
                            this.logMessage(1, "get md: " + data[5] + "," + data[6]);
                            // For code 22, byte 5 (the sensitivity) goes into settingValue and byte
                            // 6 (on or off) into motionEnable.
                            this.settingValue = data[5] & 0xff;
                            this.motionEnable = data[6] & 0xff;
                            this.logMessage(1, "md sens=" + this.settingValue + ",md en=" + this.motionEnable);
                        } else if (data[1] != 16) {
                            // Other settings keep byte 5 signed, so 0xFF becomes -1.
                            this.settingValue = data[5];
                        }
                        this.messageHandler.sendMessage(msg);
                    } else if (data[4] == 49 && len > 5) {
                        msg = new Message();
                        msg.what = 508;
                        this.settingValue = data[5];
                        this.messageHandler.sendMessage(msg);
                    }
                }
            }
        }
        // Runs after every branch above, extended replies included: any code 18 reply with status
        // 0 in byte 4 also posts 244.
        if (data[1] == 18 && len > 4 && data[4] == 0) {
            msg = new Message();
            msg.what = 244;
            this.messageHandler.sendMessage(msg);
        }
    }
    
    /**
     * True when bits 8 to 15 are all set: 0xFF03 and 65299 (0xFF13) are extended, 12306 (0x3012)
     * is not.
     */
    public boolean isExtendedCommand(int code)
    {
        int prefix = code & 0xff00;
        return prefix == 65280;
    }

    /**
     * Picks the white-balance icon for values 0 to 4; any other value shows the generic icon.
     */
    public void updateWhiteBalanceIcon()
    {
        if (whiteBalance == 0)
            awbButton.setImageResource(R.drawable.btn_awb);
        else if (whiteBalance == 1)
            awbButton.setImageResource(R.drawable.wb_sunny);
        else if (whiteBalance == 2)
            awbButton.setImageResource(R.drawable.wb_cloudy);
        else if (whiteBalance == 3)
            awbButton.setImageResource(R.drawable.wb_fluorescent);
        else if (whiteBalance == 4)
            awbButton.setImageResource(R.drawable.wb_incandescent);
        else
            awbButton.setImageResource(R.drawable.awb);

        if (captureMode == 2) {
            if ((snapMode == 1) || (snapMode == 2) || (snapMode == 3) || (snapMode == 12) || (snapMode == 8) ) {
            }
        } else {
            if ((videoMode == 1) || (videoMode  == 2) ) {
            }
        }
    }

    /**
     * Looks at the low byte only and accepts 80 to 111 (0x50 to 0x6F), so 0x52 qualifies and 0x12
     * does not.
     */
    public boolean isSetCommand(int code)
    {
        boolean isSet = false;
        int cmd = code & 0xff;
        if (cmd >= 80 && cmd < 0x70)
            isSet = true;
        return isSet;
    }

    /**
     * Records the SSID currently joined under oldssid before switching to the access point, so
     * relinkOldAp and reconnectWifi can return to it. commit() writes synchronously, so the value
     * is stored before the access point call. A manufacturer name containing htc in any case takes
     * the alternative start call.
     */
    public void saveWifiSettings()
    {
        wifiHelper.refreshConnectionInfo();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("oldssid", wifiHelper.getConnectedSsid());
        editor.commit();
        if (Build.MANUFACTURER.toLowerCase().indexOf("htc") >= 0)
            wifiHelper.startHtcAccessPoint(wifiSsid, wifiPassword, 3);
        else
            wifiHelper.startAccessPoint(wifiSsid, wifiPassword, 3, true);
    }

    /**
     * Accepts a low byte of 16 to 47 (0x10 to 0x2F); 18 and 37 qualify, but handleResponse matches
     * them earlier.
     */
    public boolean isSettingCommand(int code)
    {
        boolean settings = false;
        int command = code & 0xff;
        if (command >= 16 && command < 48)
            settings = true;
        return settings;
    }

    /**
     * Calls startAccessPoint with its last argument false, then, only when enableWifi returns true
     * and an SSID was saved, starts rejoining that SSID with retries. It does not wait for the
     * result; reconnectWifi does the polling.
     */
    public void relinkOldAp()
    {
        wifiHelper.startAccessPoint("TEMHOT", "12345678", 3, false);
        if (wifiHelper.enableWifi())
        {
            String oldSsid = prefs.getString("oldssid", "");
            if (!oldSsid.isEmpty())
            {
                logMessage(3, "Relink old ap:" + oldSsid);
                wifiHelper.connectWithRetry(oldSsid, "888888888", 1);
            }
        }
    }

    /**
     * Removes only the first queued entry with this code.
     */
    public void removeCommand(int code)
    {
        for (int index = 0; index < commandQueue.size(); index++)
        {
            TouchPoint point = (TouchPoint)commandQueue.get(index);
            if (point.code == code)
            {
                commandQueue.remove(index);
                break;
            }
        }

    }

    /**
     * Guards on both timer fields being null, so a second call while polling runs changes nothing
     * and keeps the queue. Each entry pairs a code with its low 12 bits, e.g. 12306 (0x3012) with
     * 18 and 16544 (0x40A0) with 160. Local links queue seven entries, others three; the task runs
     * at once, then every 150 ms on the Timer's own thread.
     */
    public void startTimer()
    {
        logMessage(2, "startTimer");
        if (timer == null && timerTask == null)
        {
            commandQueue.clear();
            if (connectionType == 1)
            {
                commandQueue.add(new TouchPoint(this, 12308, 20));
                commandQueue.add(new TouchPoint(this, 12306, 18));
                commandQueue.add(new TouchPoint(this, 12325, 37));
                commandQueue.add(new TouchPoint(this, 12326, 38));
                commandQueue.add(new TouchPoint(this, 12323, 35));
                commandQueue.add(new TouchPoint(this, 12322, 34));
                commandQueue.add(new TouchPoint(this, 16544, 160));
            } else
            {
                commandQueue.add(new TouchPoint(this, 12306, 18));
                commandQueue.add(new TouchPoint(this, 12325, 37));
                commandQueue.add(new TouchPoint(this, 16544, 160));
            }
            pollCount = 0;
            timer = new Timer();
            timerTask = new CommandSendTimerTask(this);
            timer.schedule(timerTask, 0L, 150L);
        }
    }
    
    /**
     * Maps the bar value to a window brightness fraction of value × 25 × 0.003921569, e.g. 4 gives
     * about 0.39 and 10 about 0.98.
     */
    public void setScreenBrightness(int value)
    {
        WindowManager.LayoutParams layoutparams = getWindow().getAttributes();
        layoutparams.screenBrightness = value * 25 * 0.003921569F;
        getWindow().setAttributes(layoutparams);
    }

    /**
     * Cancels the task and the timer and clears both fields so startTimer can create new ones;
     * does nothing unless both are set.
     */
    public void stopTimer()
    {
        if (timer != null && timerTask != null)
        {
            timerTask.cancel();
            timerTask = null;
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Derives the param from the low 12 bits of the code, e.g. 12325 (0x3025) gives 37, then sends
     * at once without checking for idle.
     */
    public void setCurrentCommand(int code)
    {
        currentCommand = code;
        commandParam = currentCommand & 0xfff;
        dispatcher.send();
    }

    /**
     * Maps a camera picture-size code to its list position: 12 to 0, 8 to 1, 1 to 2, 2 to 3, 20 to
     * 4, 3 to 5, 0 to 6; unknown codes give 0.
     */
    public int codeToPicSize(int code)
    {
        int index = 0;
        switch (code) {
            default:
                break;
                
            case 8: 
                index = 1;
                break;

            case 1: 
                index = 2;
                break;

            case 2: 
                index = 3;
                break;

            case 20: 
                index = 4;
                break;

            case 3: 
                index = 5;
                break;

            case 0: 
                index = 6;
                break;

            case 12: 
                index = 0;
                break;
        } 
        return index;
    }

    /**
     * Sizes both views to the display rect computed for the panel and centres them horizontally: a
     * viewWidth of 1280 and a rect 960 wide give a 160 px left margin. iconView gets the same
     * params object, so the overlay lines up with the video.
     */
    public void updateVideoLayout()
    {
        Rect dimensions = videoView.computeDisplayRect(viewPanel.getWidth(), viewPanel.getHeight());
        RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(dimensions.width(), dimensions.height());
        rLayoutParams.leftMargin = (videoView.viewWidth - dimensions.width()) / 2;
        rLayoutParams.rightMargin = 0;
        this.videoView.setLayoutParams(rLayoutParams);
        this.iconView.setLayoutParams(rLayoutParams);
    }


    /**
     * Inverse of codeToPicSize: positions 0 to 6 give 12, 8, 1, 2, 20, 3, 0; position 2 keeps the
     * initial 1, and any other position gives 0.
     */
    public int picSizeToCode(int index)
    {
        int code = 1;
        switch (index) {
            default:
                code = 0;
                break;

            case 3: 
                code = 2;
                break;

            case 5: 
                code = 3;
                break;

            case 4: 
                code = 20;
                break;

            case 1: 
                code = 8;
                break;

            case 6: 
                code = 0;
                break;

            case 2: 
                break;

            case 0: 
                code = 12;
                break;
        }
        return code;
    }

    /**
     * Dismisses whichever dialog was stored last in alertDialog, so one of the show methods must
     * have run first.
     */
    public void dismissAlert()
    {
        alertDialog.dismiss();
    }

    /**
     * Index 1 opens the number dialog and 0 the managed text-entry dialog (id 4); other indexes
     * are ignored.
     */
    public void onAdvanceMenuClick(int i)
    {
        switch (i) {
            default:
                break;

            case 1:
                showNumberSettingDialog();
                break;

            case 0:
                showDialog(4);
                break;
        }

    }

    /**
     * When idle (192) in video mode, a choice is sent at once. While poll command 12306 or 12325
     * is current, choices go into nextCommand and nextParam instead, except the burst dialog in
     * snapshot mode, which opens immediately. Any other current command ignores the click.
     */
    public void onCommandClick(int i)
    {
        if(currentCommand == 192) {
            if(captureMode == 1) {
                switch(i)
                {
                default:
                    break;

                case 0:
                    // The params match the low 12 bits of the code, e.g. 12309 (0x3015) and 21.
                    currentCommand = 12309;
                    commandParam = 21;
                    dispatcher.send();
                    break;

                case 1:
                    // The debug flag, toggled by a long press in onTouchEvent, picks 12304 with 16
                    // instead of 12315 with 27.
                    if(debugMode)
                    {
                        currentCommand = 12304;
                        commandParam = 16;
                    } else
                    {
                        currentCommand = 12315;
                        commandParam = 27;
                    }
                    dispatcher.send();
                    break;

                case 5:
                    if(soundMode == 1)
                        showOptionDialog(9, MyTextureView.bufferLevel);
                    else
                    if(motionEnabled == 1)
                        showOptionDialog(10, sampleRate);
                    break;

                case 6:
                    if(motionEnabled == 1)
                        showOptionDialog(10, sampleRate);
                    break;

                case 2:
                    // An extended code (0xFF13) keeps its full value as the param instead of its
                    // low 12 bits.
                    currentCommand = 65299;
                    commandParam = currentCommand;
                    dispatcher.send();
                    break;

                case 3:
                    // showDialog builds managed dialogs once through onCreateDialog and reuses
                    // them afterwards.
                    showDialog(2);
                    break;

                case 4:
                    showDialog(3);
                    break;
                }
            }
        } else
        if(currentCommand == 12306 || currentCommand == 12325)
        {
            switch(i)
            {
            case 0:
                nextCommand = 12318;
                nextParam = 30;
                break;

            case 1:
                nextCommand = 12316;
                nextParam = 28;
                break;

            case 2:
                nextCommand = 12317;
                nextParam = 29;
                break;

            case 3:
                if(captureMode == 2) {
                    // Maps burstCount 1, 3 and 10 to list positions 0, 1 and 2. Any other value
                    // preselects position 0.
                    if (burstCount == 1)
                        showOptionDialog(5, 0);
                    else if (burstCount == 3)
                        showOptionDialog(5, 1);
                    else if (burstCount == 10)
                        showOptionDialog(5, 2);
                    else
                        showOptionDialog(5, 0);
                }else
                {
                    nextCommand = 12309;
                    nextParam = 21;
                }
                break;

            case 4:
                nextCommand = 12315;
                nextParam = 27;
                break;
            }
        }
    }

    /**
     * Handles request 1 only; a result other than RESULT_OK is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle resultBundle;
        String[] qrParts;
        String qrResult;

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    resultBundle = data.getExtras();
                    qrResult = resultBundle.getString("result");

                    // The text must start with qrPrefix; substring(5) skips it plus one separator,
                    // and the rest must split at ';' into exactly two parts, e.g.
                    // link:CamNet;pass1234 gives CamNet and pass1234. Any other form shows an
                    // error toast and finishes.
                    if ((qrResult.indexOf(qrPrefix) == 0)
                            && ((qrParts = qrResult.substring(5, qrResult.length()).split(";")).length == 2)) {
                        qrStatus = 1;
                        qrSsid = qrParts[0];
                        qrPassword = qrParts[1];
                        // The parsed SSID and password stay in fields, where the background link
                        // task reaches them through connectQrWifi.
                        new QrLinkTask(this).execute();
                    } else {
                        Toast.makeText(this.getApplicationContext(),
                                getResources().getString(R.string.tip_qrcodewifierror), Toast.LENGTH_LONG).show();
                        finishActivity();
                    }
                }
                break;
            }
        }
    }

    /**
     * Chooses the decoder and layout, works out the link type and device address, starts the
     * player and wires the controls; a local link with no address shows a toast and finishes.
     */
    @Override
    @SuppressLint({"WorldReadableFiles", "WorldWriteableFiles"})
    public void onCreate(Bundle savedInstanceState)
    {
        int hostCount;

        super.onCreate(savedInstanceState);
        logMessage(2, "onCreate");
        // Build.VERSION.SDK is the API level as a string, parsed here to choose the decoder.
        sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        if(sdkVersion < 16 && decodeType.equals("HW"))
            decodeType = "SWFFMPEG";
        // requestWindowFeature must come before setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(decodeType.equals("HW"))
            setContentView(R.layout.socketplayer_std_hw);
        else
            setContentView(R.layout.socketplayer_std_sw);
        launchIntent = getIntent();
        extras = launchIntent.getExtras();
        // An intent without extras (or without nettype) is a LAN link; its address comes from the
        // lookup below.
        if(extras == null)
            extras = new Bundle();
        if(extras.getInt("nettype", 1) == 1)
        {
            connectionType = 1;
        } else
        {
            connectionType = 2;
        }

        deviceIp = null;
        netLinkMode = 0;
        // The scan runs first because the fallback address below is built from its results.
        hostCount = scanLocalAddresses();
        wifiHelper = new WifiAdmin(this);
        if(extras != null)
        {
            deviceIp = extras.getString("ipaddr");
            logMessage(2, "bundle ip = " + deviceIp);
        }
        if(deviceIp == null) {
            if (wifiHelper.getGatewayAddress() == null) {
                if (hostCount > 0) {
                    for (int i = 0; i < hostCount; i++) {
                        logMessage(2, "ip:" + (0xff & ((byte[])hostAddresses.get(i))[0]) + "." + (0xff & ((byte[])hostAddresses.get(i))[1]) + "." + (0xff & ((byte[])hostAddresses.get(i))[2]) + "." + (0xff & ((byte[])hostAddresses.get(i))[3]));
                        if (((0xff & ((byte[])hostAddresses.get(i))[0]) == 192) && ((0xff & ((byte[])hostAddresses.get(i))[1]) == 168)) {
                            deviceIp = (0xff & ((byte[])hostAddresses.get(i))[0]) + "." + (0xff & ((byte[])hostAddresses.get(i))[1]) + "." + (0xff & ((byte[])hostAddresses.get(i))[2]) + ".254";
                            netLinkMode = 1;
                        }
                    }
                }
                else
                {
                    deviceIp = null;
                }
            }
            else
            {
                deviceIp = wifiHelper.getGatewayAddress();
            }
        }
        // P2P links continue without an address; a local link without one falls to the else
        // branch.
        if(deviceIp != null || connectionType != 1)
        {
            p2pId = extras.getString("stkp2pid");
            cameraPassword = extras.getString("stkp2ppass");
            sessionState = 0;
            logMessage(2, "P2PID:" + p2pId);
            devicePort = "5566";
            logMessage(2, "SocketPreview -- " + deviceIp + "/" + devicePort);
            webcamInfo.setIp(deviceIp);
            videoView = findViewById(R.id.textureView1);
            videoView.handler = messageHandler;
            videoView.playerHost = this;
            if(decodeType.equals("HW"))
            {
                iconView = findViewById(R.id.iconView);
                iconView.handler = messageHandler;
                iconView.player = this;
                iconView.setZOrderMediaOverlay(true);
                iconView.setZOrderOnTop(true);
                iconView.getHolder().setFormat(PixelFormat.TRANSPARENT);
                iconView.resumeRender();
                viewPanel = findViewById(R.id.viewpanel1);
                videoView.setSurfaceTextureListener(videoView);
            }
            if(connectionType == 1)
            {
                if(transport.equals("TCP"))
                {
                    videoView.startPlaybackPlayer(deviceIp, Integer.parseInt(devicePort), audioOn);
                } else
                {
                    videoView.startRtspPlayer(deviceIp, Integer.parseInt(devicePort), audioOn);
                }
            } else
            {
                videoView.startPlayer(p2pId, audioOn);
            }
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // The preferences named user hold the resolution setting and the oldssid value used by
            // the Wi-Fi helpers.
            prefs = getSharedPreferences("user", MODE_PRIVATE);
            resolutionSetting = prefs.getString("resolution", "");
            initialized = true;
            // The blink animation fades in over 600 ms, reverses and repeats without end, but is
            // left cancelled here.
            blinkAnimation.setDuration(600L);
            blinkAnimation.setRepeatCount(Animation.INFINITE);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
            blinkAnimation.cancel();
            leftToolbar = findViewById(R.id.toolbarLeft);
            rightToolbar = findViewById(R.id.toolbarRight);
            bottomToolbar = findViewById(R.id.toolbarBottom);
            resolutionButton = findViewById(R.id.btnResolution);
            resolutionButton.getDrawable().setAlpha(250);
            resolutionButton.setOnClickListener(resolutionListener);
            picSizeButton = findViewById(R.id.btnPicsize);
            picSizeButton.getDrawable().setAlpha(250);
            picSizeButton.setOnClickListener(picSizeListener);
            advanceButton = findViewById(R.id.btnAdvance);
            advanceButton.getDrawable().setAlpha(250);
            advanceButton.setOnClickListener(advanceListener);
            awbButton = findViewById(R.id.btnAwb);
            awbButton.getDrawable().setAlpha(250);
            awbButton.setOnClickListener(awbListener);
            brightnessSeekBar = findViewById(R.id.seekZoom);
            brightnessSeekBar.setEnabled(false);
            // The brightness bar starts at 4/5 of its maximum, and its progress sets the initial
            // screen brightness.
            brightnessSeekBar.setProgress(brightnessSeekBar.getMax() * 4 / 5);
            setScreenBrightness(brightnessSeekBar.getProgress());
            brightnessSeekBar.setOnSeekBarChangeListener(brightnessListener);
            dimButton = findViewById(R.id.btnZoomPlus);
            dimButton.getDrawable().setAlpha(250);
            dimButton.setOnClickListener(dimListener);
            brightButton = findViewById(R.id.btnZoomAdd);
            brightButton.getDrawable().setAlpha(250);
            brightButton.setOnClickListener(brightListener);
            aboutButton = findViewById(R.id.btnAbout);
            aboutButton.getDrawable().setAlpha(250);
            aboutButton.setOnClickListener(aboutListener);
            muteButton = findViewById(R.id.btnMute);
            // These buttons exist only in some layouts, so each is null-checked before use.
            if(muteButton != null)
                muteButton.setOnClickListener(muteListener);
            albumButton = findViewById(R.id.btnAlbum);
            if(albumButton != null)
                albumButton.setOnClickListener(albumListener);
            passwordButton = findViewById(R.id.btnPassword);
            if(passwordButton != null)
                passwordButton.setOnClickListener(passwordListener);
            shareButton = findViewById(R.id.btnShare);
            if(shareButton != null)
                shareButton.setOnClickListener(shareListener);
            shotButton = findViewById(R.id.btnShot);
            if(shotButton != null) {
                shotButton.setImageResource(R.drawable.btn_recstart);
                shotButton.setOnClickListener(shotListener);
            }
            snapshotButton = findViewById(R.id.btnSnapshot);
            if(snapshotButton != null)
                snapshotButton.setOnClickListener(snapshotListener);
            modeButton = findViewById(R.id.btnMode);
            if(modeButton != null)
                modeButton.setOnClickListener(modeListener);
            muteButton = findViewById(R.id.btnMute);
            muteButton.setOnClickListener(muteListener);
            if(connectionType == 1)
            {
                // Local links start a Wi-Fi check task here; the socket thread is started later
                // from onResume.
                new WifiCheckTask(this).execute();
            } else
            {
                // P2P links hide the setting and brightness controls.
                resolutionButton.setVisibility(View.GONE);
                awbButton.setVisibility(View.GONE);
                advanceButton.setVisibility(View.GONE);
                picSizeButton.setVisibility(View.GONE);

                brightnessSeekBar.setVisibility(View.GONE);
                dimButton.setVisibility(View.GONE);
                brightButton.setVisibility(View.GONE);
            }
        } else
        {
            Toast.makeText(getApplicationContext(), (getResources()).getString(R.string.tip_wifinotfound), Toast.LENGTH_LONG).show();
            finishActivity();
        }
    }

    /**
     * Builds managed dialogs 1 to 4 on first use, each with its own button listeners. Dialog 4
     * passes its inflated entry view to the OK listener so the typed text can be read. Any other
     * id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater factory;

        switch (id) {
            case 1:
                dialog = new android.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.title_closehot).setPositiveButton(R.string.downstopok, new ConfirmDialogListener(this)).setNegativeButton(R.string.downstopno, new ConfirmCancelListener(this)).create();
                break;

            case 2:
                dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.title_formatcard).setPositiveButton(R.string.downstopok, new SendCommandDialogListener(this)).setNegativeButton(R.string.downstopno, new SendCommandCancelListener(this)).create();
                break;

            case 3:
                dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.set_default).setPositiveButton(R.string.downstopok, new ResetDialogListener(this)).setNegativeButton(R.string.downstopno, new ResetCancelListener(this)).create();
                break;

            case 4:
                factory = LayoutInflater.from(this);
                View entryView = factory.inflate(R.layout.dialog_text_entry, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_label_pass).setView(entryView).setCancelable(true).setPositiveButton(R.string.ok, new DdnsInputDialogListener(this, entryView)).setNegativeButton(R.string.close, new CancelDialogListener(this)).create();
                break;
        }
        return dialog;
    }

    /**
     * Returns true without adding items, so the options menu is enabled but empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    /**
     * Closes the shared socket and streams only when searchStatus is not 2; with 2 they are left
     * as they are. Each is set to null after closing, so later null checks skip it.
     */
    @Override
    public void onDestroy()
    {
        logMessage(3, "onDestroy call");
        super.onDestroy();
        if(searchStatus != 2)
            try {
                stopTimer();
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * On the hardware path Back first asks the video view for a snapshot, then passes the key on
     * for normal handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch(keyCode)
        {
        default:
            break;

        case KeyEvent.KEYCODE_BACK:
            if(decodeType.equals("HW"))
                videoView.requestSnapshot();
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releases the wake lock taken in onResume and, for local links, stops polling and closes the
     * shared socket and streams; P2P links leave them alone.
     */
    @Override
    public synchronized void onPause()
    {
        super.onPause();
        if(wakeLock != null)
        {
            wakeLock.release();
            wakeLock = null;
        }

        if(connectionType == 1)
            try {
                stopTimer();
                if(outputStream != null)
                {
                    outputStream.close();
                    outputStream = null;
                }
                if(inputStream != null)
                {
                    inputStream.close();
                    inputStream = null;
                }
                if(socket != null)
                {
                    socket.close();
                    socket = null;
                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
    }

    /**
     * Local links start the socket connect thread, reset connectDone for waitForConnect and
     * restart the selected player; P2P links restart the P2P player.
     */
    @Override
    public synchronized void onResume()
    {
        super.onResume();
        logMessage(3, "---RESUME---");
        if(connectionType == 1)
        {
            new Thread(connectRunnable).start();
            connectDone = false;
            connecting = true;
            if(transport.equals("TCP"))
            {
                videoView.startPlaybackPlayer(deviceIp, Integer.parseInt(devicePort), audioOn);
            } else
            {
                videoView.startRtspPlayer(deviceIp, Integer.parseInt(devicePort), audioOn);
            }
            if(iconView != null)
                iconView.resumeRender();
        } else
        {
            videoView.startPlayer(p2pId, audioOn);
        }
        // onPause releases the lock, so it is held only while the activity is resumed.
        if(wakeLock == null)
        {
            PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
            // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while held.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "xytest");
            wakeLock.acquire();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The event is always consumed.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            default:
                break;

            // A press starts a drag and records its time and position for the tap and long-press
            // checks on release.
            case MotionEvent.ACTION_DOWN:
                touchDownTime = System.currentTimeMillis();
                downPoint.set((int)event.getX(), (int)event.getY());
                movePoint.set((int)event.getX(), (int)event.getY());
                touchMode = TouchMode.DRAG;
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == TouchMode.DRAG) {
                    Point lastPoint = new Point();
                    lastPoint.set(movePoint.x, movePoint.y);
                    movePoint.set((int) event.getX(), (int) event.getY());
                    int xMove = lastPoint.x - movePoint.x;
                    int yMove = lastPoint.y - movePoint.y;
                    // Moves of 5 px or less on both axes are ignored, but movePoint is already
                    // updated, so slow drags are dropped rather than summed. A move from (100,100)
                    // to (92,103) pans by (8,3).
                    if ((Math.abs(xMove) > 5) || (Math.abs(yMove) > 5)) {
                        videoView.panView(xMove, yMove);
                    }
                } else if (touchMode == TouchMode.ZOOM) {
                    float spacing = calcSpacing(event);
                    if (spacing > 10.0F) {
                        // The zoom step is the change in finger spacing since the last move, e.g.
                        // 180 to 200 px gives +20.
                        int scaleChange = (int) (spacing - pinchDistance);
                        videoView.setDisplayScale(scaleChange);
                        pinchDistance = spacing;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (touchMode == TouchMode.DRAG) {
                    movePoint.set((int) event.getX(), (int) event.getY());
                    int xMove = downPoint.x - movePoint.x;
                    int yMove = downPoint.y - movePoint.y;
                    // A release within 5 px of the press point on both axes counts as a tap.
                    boolean isTapMotion = (Math.abs(xMove) <= 5) && (Math.abs(yMove) <= 5);
                    touchMode = TouchMode.NONE;
                    if (isTapMotion) {
                        // tapCount runs 1 to 4 and wraps to 0 on the fifth tap.
                        tapCount++;
                        if (tapCount >= 5) {
                            tapCount = 0;
                        }
                        long touchUpTime = System.currentTimeMillis();
                        // a long press toggles the debug mode, a short tap toggles the toolbars
                        if (touchUpTime - touchDownTime > 2000L) {
                            debugMode = !debugMode ? true : false;
                            aboutButton.setOnClickListener(aboutListener);
                        } else if (!toolbarVisible) {
                            leftToolbar.setVisibility(View.VISIBLE);
                            rightToolbar.setVisibility(View.VISIBLE);
                            brightnessSeekBar.setVisibility(View.VISIBLE);
                            dimButton.setVisibility(View.VISIBLE);
                            brightButton.setVisibility(View.VISIBLE);
                            if (bottomToolbar != null)
                                bottomToolbar.setVisibility(View.VISIBLE);
                            toolbarVisible = true;
                        } else {
                            leftToolbar.setVisibility(View.GONE);
                            rightToolbar.setVisibility(View.GONE);
                            if (bottomToolbar != null)
                                bottomToolbar.setVisibility(View.GONE);
                            toolbarVisible = false;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts zoom only if the two fingers are over 10 px apart;
                // otherwise the mode stays as it was.
                pinchDistance = calcSpacing(event);
                if (pinchDistance > 10F) {
                    touchMode = TouchMode.ZOOM;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
            {
                // Zoom ends when a finger lifts while the spacing is still over 10 px, so the
                // remaining finger does not pan.
                if ((touchMode == TouchMode.ZOOM) && (calcSpacing(event) > 10.0F)) {
                    touchMode = TouchMode.NONE;
                }
                break;
            }
        }
        return true;
    }
}
