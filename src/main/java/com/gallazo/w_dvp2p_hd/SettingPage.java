/*
 * onCreate wires every control to its listener and keeps the controls disabled. Once the spinner
 * has been laid out, it starts PageUpdateThread to reach the camera. updateSettings only checks
 * that host:port accepts a connection, then posts 14 so the handler can take over on the UI
 * thread. connectStatus, host and port are static, so worker threads and later instances share
 * them. onDestroy resets connectStatus to 0, so the next page checks the connection again.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows and changes the settings of the camera passed as the "selNc" WebcamInfo. SettingPageHandler
 * drives the command chain; currentCmd is the command waiting for its reply, 0 when idle.
 */
public class SettingPage extends Activity {
    /**
     * 0 means not yet reached and 1 means reached. Once it is 1, updateSettings skips the check
     * until onDestroy resets it.
     */
    static int connectStatus = 0;
    static String host;
    static int port;
    /**
     * Interval values indexed by spinner position; for example, index 4 gives 300.
     */
    static final int[] intervals = {30, 60, 120, 180, 300, 600, 1800};

    Handler uiHandler = new SettingPageHandler(this);
    WebcamInfo device;
    String deviceId;
    CameraCommand cameraCommand;
    int currentCmd = 0;
    CameraSettings settings;
    /**
     * A single timer for the page, cancelled in onDestroy.
     */
    Timer timer = new Timer();
    TimerTask timerTask = new CommandTimerTask(this);
    int recordRequested = 0;
    int streamChanged = 0;
    TextView errorView;
    TextView nameView;
    Spinner recordIntervalSpinner;
    Spinner modeSpinner;
    RadioGroup frequencyGroup;
    SeekBar brightnessBar;
    SeekBar contrastBar;
    SeekBar saturationBar;
    SeekBar recordTimeBar;
    CompoundButton qualitySwitch;
    Button snapshotButton;
    Button wifiSettingsButton;

    static int indexToInterval(int index) {
        // The index must lie in 0..6; index 2 gives 120, and anything outside that range throws
        // ArrayIndexOutOfBoundsException.
        return intervals[index];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_page);

        errorView = findViewById(R.id.textStatus);
        nameView = findViewById(R.id.textName);
        recordIntervalSpinner = findViewById(R.id.spinnerInterval);
        recordIntervalSpinner.setOnItemSelectedListener(new RecordIntervalSelectListener(this));
        modeSpinner = findViewById(R.id.spinnerMode);
        modeSpinner.setOnItemSelectedListener(new ModeSelectListener(this));
        frequencyGroup = findViewById(R.id.radioGroupFrequency);
        frequencyGroup.setOnCheckedChangeListener(new FrequencyListener(this));
        brightnessBar = findViewById(R.id.seekBarBrightness);
        brightnessBar.setOnSeekBarChangeListener(new BrightnessSeekBarListener(this));
        contrastBar = findViewById(R.id.seekBarContrast);
        contrastBar.setOnSeekBarChangeListener(new ContrastSeekBarListener(this));
        saturationBar = findViewById(R.id.seekBarSaturation);
        saturationBar.setOnSeekBarChangeListener(new SaturationSeekBarListener(this));
        recordTimeBar = findViewById(R.id.seekBarRecordTime);
        recordTimeBar.setOnSeekBarChangeListener(new RecordTimeSeekBarListener(this));
        qualitySwitch = findViewById(R.id.switchQuality);
        qualitySwitch.setOnClickListener(new StreamClickListener(this));
        snapshotButton = findViewById(R.id.btnSnapshot);
        snapshotButton.setOnClickListener(new HdStreamClickListener(this));
        wifiSettingsButton = findViewById(R.id.btnWifiSettings);
        wifiSettingsButton.setOnClickListener(new WifiSettingsClickListener(this));
        // the controls wait for the first full read
        setControlsEnabled(false);

        // The launching intent must carry extras. Without "selNc", the page stays disabled and no
        // thread starts.
        device = (WebcamInfo) getIntent().getExtras().getSerializable("selNc");
        if (device != null) {
            host = device.getIp();
            port = device.getMediaPort();
            deviceId = device.getUid();
            // after the first layout, so the spinners report their first selection before any reply
            recordIntervalSpinner.post(new Runnable() {
                public void run() {
                    new PageUpdateThread(SettingPage.this).start();
                }
            });
        }
    }

    /**
     * Checks that the camera answers at host:port, then posts 14 whatever the outcome.
     */
    void updateSettings() {
        try {
            // This only probes the address: a socket opens with a 5 s timeout and closes straight
            // away. A failure leaves connectStatus at 0 and is only printed.
            if (connectStatus == 0) {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), 5000);
                socket.close();
                connectStatus = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Posting in finally means the handler always hears back. Message 14 carries nothing,
            // so success and failure differ only in connectStatus.
            uiHandler.obtainMessage(14).sendToTarget();
        }
    }

    // false disables the controls while a command is outstanding
    void setControlsEnabled(boolean enabled) {
        recordIntervalSpinner.setEnabled(enabled);
        modeSpinner.setEnabled(enabled);
        // Disabling a RadioGroup leaves its buttons usable, so each child is disabled on its own.
        for (int i = 0; i < frequencyGroup.getChildCount(); i++) {
            frequencyGroup.getChildAt(i).setEnabled(enabled);
        }
        brightnessBar.setEnabled(enabled);
        contrastBar.setEnabled(enabled);
        saturationBar.setEnabled(enabled);
        recordTimeBar.setEnabled(enabled);
        qualitySwitch.setEnabled(enabled);
        snapshotButton.setEnabled(enabled);
        wifiSettingsButton.setEnabled(enabled);
    }

    /**
     * Shows the card and record state of a 0x12 reply: 0 idle, 1/2/6 recording, 3 no card, 4 full,
     * 5 card error.
     */
    void applyStatus(int status) {
        // Status 0 hides the message line. Any other status keeps it visible until a 0 arrives.
        if (status == 0) {
            errorView.setVisibility(View.GONE);
            return;
        }
        if (status == 3) {
            errorView.setText(R.string.tip_nosd);
        } else if (status == 4) {
            errorView.setText(R.string.tip_sdfull);
        } else if (status == 5) {
            errorView.setText(R.string.tip_modeswitchfail2);
        } else if (status == 1 || status == 2 || status == 6) {
            // An unlisted status such as 7 keeps the previous text but still shows the line.
            errorView.setText(R.string.tip_recbusy);
        }
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling drops every pending timer task. connectStatus goes back to 0 so the next page
        // checks the connection again.
        timer.cancel();
        connectStatus = 0;
        try {
            // The socket exists only when cameraCommand opened its own. Closing it makes a worker
            // blocked reading from it fail with an exception.
            if (cameraCommand != null && cameraCommand.socket != null) {
                cameraCommand.socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
