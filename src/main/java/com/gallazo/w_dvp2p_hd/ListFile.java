/*
 * Lists the media files held on a networked camera and lets the user select, delete, protect and
 * download them from a ListView. onCreate starts a ConnectThread, and connectToCamera opens a TCP
 * socket to the camera's IP and media port and then posts message 14 to messageHandler. Once
 * connectState is 1, loadFileList pages through the camera's file list on that socket, builds one
 * HashMap row per record in the static fileItems list, and posts message 15 with the record total,
 * which showFileList uses after sorting and binding the rows. The socket, its streams,
 * connectState and fileItems are static, so onDestroy and the back key close the socket and reset
 * that shared state.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ListFile extends ListActivity {
    /**
     * Set in onCreate and read by onResume to query the network type.
     */
    static Context appContext;
    WebcamDatabase database = new WebcamDatabase(this);
    long lastActivity = 0L;
    static String logTag = "ListFile";
    private TextView titleView;
    private Button cancelButton;
    private Button selectAllButton;
    private Button deleteButton;
    private Button moreButton;
    RelativeLayout menuLayout;
    static File partFile = null;
    static String downloadName = null;
    private SimpleAdapter fileAdapter;
    public File localFile;
    public ProgressDialog progressDialog;
    static RandomAccessFile outputFile;
    static int downloadCount = 0;
    Intent intent;
    Bundle extras;
    static String rootPath = "";
    static String subFolder = "";
    NetworkHelper networkHelper;
    private static Socket socket; // socket to camera
    static DataOutputStream socketOut; // output stream from socket 
    static DataInputStream socketIn; // input stream from socket
    /**
     * 0 means no camera socket and 1 means connected; connectToCamera sets it to 1, onDestroy and
     * the back key reset it to 0, and loadFileList does nothing while it is 0.
     */
    static int connectState = 0;
    /**
     * A value of 1 makes showFileList bind rows with the fileitemms layout instead of fileitem;
     * onDestroy resets it to 0.
     */
    static int viewMode = 0;
    static int allSelected = 0;
    /**
     * waitForIdle polls this until it reaches zero.
     */
    static int busyCount = 0;
    int replyLength = -1; // body length of the last reply
    /**
     * Rows bound by the adapter, each a HashMap with keys such as ItemTitle, ItemText, ItemSize,
     * ItemIntSize, ItemImage, ItemExt, ItemProtect, ItemSel and ItemDowned; being static it
     * outlives the activity and is cleared at the start of each listing.
     */
    static ArrayList fileItems = new ArrayList();
    /**
     * Index into fileItems that dialog 1 reads, cast to int, to build the per-file menu.
     */
    static long selectedPosition = -1L;
    static int downloadRow = 0;
    static long bytesDone = 0L;
    static long totalBytes = 0L;
    /**
     * onDestroy sets this to 1, which also ends the polling loop in waitForIdle.
     */
    public static int destroyed = 0;
    public int wifiRouter = 0;
    NotificationManager notificationManager;
    Notification notification;
    /**
     * Fixed id, so each showDownloadNotification call replaces the one posted notification instead
     * of adding another.
     */
    int notificationId = 1234;
    Handler uiHandler = new Handler();
    FileDownloader downloadThread = null;
    ThumbLoader thumbLoader = null;
    CameraCommand cameraCommand = null;
    WebcamInfo webcamInfo = null;
    int lastCommand = 0;
    int thumbsLoading = 0;
    HashMap thumbnails = new HashMap();
    byte[] recvBuffer = new byte[1024 * 1024];
    int firstVisibleRow;
    int visibleRows;
    int pageIndex;
    public int sortKey = 0;
    public int sortOrder = 1;
    /**
     * Set in onCreate only when the DebugMode extra equals "1"; logMessage writes nothing while it
     * is false.
     */
    public boolean debugMode = false;
    Handler messageHandler = new MessageHandler(this);
    Runnable refreshRunnable = new RefreshRunnable(this);
    String currentFile;

    /**
     * Reads an unsigned big-endian 16-bit value; masking with 255 stops sign extension, so bytes
     * 0x01,0x20 give 256 + 32 = 288 and the result stays in 0..65535.
     */
    int readUint16(byte[] arr, int index) {
        return (arr[index] & 255) << 8 | (arr[index + 1] & 255) << 0;
    }

    /**
     * Sleeps in one-second steps until busyCount is zero or the activity is destroyed, so it
     * blocks its caller and belongs on a worker thread; an interrupt ends the wait early.
     */
    final void waitForIdle() {
        try {
            while (busyCount != 0 && destroyed != 1) {
                Thread.sleep(1000L);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects only from state 0, with a 5000 ms timeout; a failure is only logged and leaves
     * connectState at 0.
     */
    final void connectToCamera() {
        try {
            if (connectState == 0) {
                logMessage(2, "link socket");
                ListFile.socket = new Socket();
                ListFile.socket.connect(new InetSocketAddress(webcamInfo.getIp(), webcamInfo.getMediaPort()), 5000);
                ListFile.socketOut = new DataOutputStream(socket.getOutputStream());
                ListFile.socketIn = new DataInputStream(socket.getInputStream());
                connectState = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Message 14 is sent from finally, so the handler hears back whether the connection
            // succeeded or failed.
            messageHandler.obtainMessage(14).sendToTarget();
        }
    }

    /**
     * Needs an open connection; on state 0 it returns without sending anything or posting message
     * 15.
     */
    final void loadFileList() {
        if (connectState != 0) {
            fileItems.clear();
            int totalCount = 0;
            boolean finished = false;
            int startIndex = 0;

            try {
                // pages are requested until the listing is finished, by an empty, short, status or
                // unrecognised reply
                while (!finished) {
                    // Bytes 4..7 carry startIndex big-endian and bytes 8..11 carry the page size
                    // 400 the same way: (byte) 400 is 0x90, and 0x01,0x90 reads back as 256 + 144
                    // = 400; the second page sends 0,0,1,0x90 as its start.
                    byte[] request = new byte[12];
                    request[1] = (byte) 0xA1;
                    request[3] = 8;
                    request[4] = (byte) (startIndex >> 24);
                    request[5] = (byte) (startIndex >> 16);
                    request[6] = (byte) (startIndex >> 8);
                    request[7] = (byte) startIndex;
                    request[8] = 0;
                    request[9] = 0;
                    request[10] = 1;
                    request[11] = (byte) 400;
                    ListFile.socketOut.write(request);
                    ListFile.socketOut.flush();
                    // Each reply starts with a 4-byte header whose bytes 2..3 give the body
                    // length.
                    byte[] header = new byte[4];
                    ListFile.socketIn.readFully(header);

                    try {
                        logMessage(3, "readFileList -- header = " + header[0] + ";" + header[1] + ";" + header[2] + ";" + header[3]);
                        replyLength = readUint16(header, 2);
                        logMessage(3, "readFileList -- len = " + replyLength);
                    } catch (NumberFormatException e) {
                        replyLength = 0;
                    }

                    // A positive length that is a multiple of 36 is a page of 36-byte records; a
                    // length of 4 cannot be a multiple of 36, so status words reach their own
                    // branch.
                    if (replyLength == 0) {
                        finished = true;
                    } else if (replyLength > 0 && replyLength % 36 == 0) {
                        byte[] content = new byte[replyLength];
                        ListFile.socketIn.readFully(content);
                        logMessage(3, "readFileList -- content = " + content[0] + ";" + content[1] + ";" + content[2] + ";" + content[3]);
                        // A full page of 400 records (14400 bytes) asks for the next page at
                        // startIndex + 400; a short page such as 7200 bytes (200 records) is the
                        // last.
                        int count = replyLength / 36;
                        // The total counts every record received, including rows skipped later for
                        // a bad name or size, so the title count can exceed the rows shown.
                        totalCount += count;
                        if (count != 400) {
                            finished = true;
                        } else {
                            startIndex += 400;
                        }

                        if (count > 0) {
                            for (int i = 0; i < count; ++i) {
                                HashMap item = new HashMap();
                                byte[] record = new byte[36];
                                // each record holds 30 bytes of comma-separated ASCII from offset
                                // 2 and a 4-byte size right after it; the six unfilled bytes of
                                // record stay zero and end up in the last field
                                System.arraycopy(content, i * 36 + 2, record, 0, 30);
                                String seg = new String(record, "ASCII");
                                String[] fields = seg.split(",");
                                // The four bytes at record offsets 32..35 form a big-endian size,
                                // e.g. 0x00,0x10,0x00,0x00 gives 1048576.
                                long fileSize = (content[i * 36 + 2 + 30] & 255) << 8;
                                fileSize += content[i * 36 + 2 + 31] & 255;
                                fileSize <<= 8;
                                fileSize += content[i * 36 + 2 + 32] & 255;
                                fileSize <<= 8;
                                fileSize += content[i * 36 + 2 + 33] & 255;
                                // Records that split into fewer than four fields still add a
                                // placeholder row with the favi image, empty text and no ItemSel.
                                if (fields.length >= 4) {
                                    item.put("ItemTitle", fields[0]);
                                    // The local copy path is rootPath plus the camera's subfolder
                                    // plus the name reported by the camera.
                                    File localCopy = new File(rootPath + subFolder + "/" + fields[0]);
                                    if (!isInsideFolder(new File(rootPath + subFolder), localCopy)) {
                                        // names that resolve outside the download folder are skipped
                                        logMessage(3, "invalid file name, skipped");
                                        continue;
                                    }
                                    String fileStatus = "";
                                    // A file counts as downloaded only when a local copy exists
                                    // with exactly the reported size; a partial copy is shown as
                                    // not downloaded.
                                    if (localCopy.exists() && fileSize == localCopy.length()) {
                                        fileStatus = " ---- " + getResources().getString(R.string.downed);
                                        item.put("ItemDowned", getResources().getString(R.string.downed));
                                    } else {
                                        item.put("ItemDowned", "");
                                    }

                                    // fields[1] needs at least 8 characters in yyyymmdd order and
                                    // fields[2] at least 6 in hhmmss order; a shorter field
                                    // throws, and the outer catch ends the listing there
                                    item.put("ItemText", fields[1].substring(0, 4) + "/" + fields[1].substring(4, 6) + "/" + fields[1].substring(6, 8) + " " + fields[2].substring(0, 2) + ":" + fields[2].substring(2, 4) + ":" + fields[2].substring(4, 6));
                                    // Larger sizes are cut to whole MiB or KiB before dividing:
                                    // 1610612736 bytes is 1536 MiB, shown as 1.50 GB, and 5242880
                                    // bytes is 5120 KiB, shown as 5.00 MB.
                                    if (fileSize > 1073741824L) {
                                        fileStatus = String.format("FileSize: %.02f GB", (float) ((int) (fileSize / 1048576L)) / 1024.0F) + fileStatus;
                                    } else if (fileSize > 1048576L) {
                                        fileStatus = String.format("FileSize: %.02f MB", (float) ((int) (fileSize / 1024L)) / 1024.0F) + fileStatus;
                                    } else if (fileSize > 1024L) {
                                        fileStatus = String.format("FileSize: %.02f KB", (float) fileSize / 1024.0F) + fileStatus;
                                    } else if (fileSize == 1024L) {
                                        fileStatus = "FileSize: 1KB" + fileStatus;
                                    } else {
                                        // files under 1 KB are skipped
                                        logMessage(3, "file length less than 1k, error file");
                                        continue;
                                    }

                                    item.put("ItemSize", fileStatus);
                                    item.put("ItemIntSize", fileSize);
                                    String titleItem = fields[0];
                                    // The extension is the last three characters, compared
                                    // case-sensitively below; a name shorter than three characters
                                    // throws and ends the listing through the outer catch.
                                    String fileExt = titleItem.substring(titleItem.length() - 3, titleItem.length());
                                    logMessage(3, "Readonly=" + fields[3]);
                                    // only the first character of the flag field is tested because
                                    // the trailing zero bytes from record sit in this field; "0"
                                    // marks a protected file, which gets the lock mask, keeps its
                                    // real extension and gets no ItemSel entry, so selection
                                    // counting passes over it
                                    if (fields[3].subSequence(0, 1).equals("0")) {
                                        item.put("ItemImage", new BitmapEntry(this, ((BitmapDrawable) getResources().getDrawable(R.drawable.fnull)).getBitmap(), R.drawable.mask_lock));
                                        item.put("ItemExt", fileExt);
                                        item.put("ItemProtect", "R");
                                    } else {
                                        if (fileExt.equals("MOV")) {
                                            item.put("ItemImage", new BitmapEntry(this, ((BitmapDrawable) getResources().getDrawable(R.drawable.fnull)).getBitmap(), R.drawable.mask_video));
                                            item.put("ItemExt", "MOV");
                                        } else if (fileExt.equals("MP4")) {
                                            item.put("ItemImage", new BitmapEntry(this, ((BitmapDrawable) getResources().getDrawable(R.drawable.fnull)).getBitmap(), R.drawable.mask_video));
                                            item.put("ItemExt", "MP4");
                                        } else if (fileExt.equals("AVI")) {
                                            item.put("ItemImage", new BitmapEntry(this, ((BitmapDrawable) getResources().getDrawable(R.drawable.fnull)).getBitmap(), R.drawable.mask_video));
                                            item.put("ItemExt", "AVI");
                                        } else if (fileExt.equals("JPG")) {
                                            item.put("ItemImage", new BitmapEntry(this, ((BitmapDrawable) getResources().getDrawable(R.drawable.fnull)).getBitmap(), R.drawable.mask_camera));
                                            item.put("ItemExt", "JPG");
                                        } else if (fileExt.equals("WAV")) {
                                            item.put("ItemImage", new BitmapEntry(this, ((BitmapDrawable) getResources().getDrawable(R.drawable.fnull)).getBitmap(), R.drawable.mask_wav));
                                            item.put("ItemExt", "WAV");
                                        } else {
                                            // An unrecognised extension gets the camera mask but
                                            // is recorded as AVI.
                                            item.put("ItemImage", new BitmapEntry(this, ((BitmapDrawable) getResources().getDrawable(R.drawable.fnull)).getBitmap(), R.drawable.mask_camera));
                                            item.put("ItemExt", "AVI");
                                        }

                                        item.put("ItemProtect", "RW");
                                        item.put("ItemSel", false);
                                    }
                                } else {
                                    item.put("ItemImage", R.drawable.favi);
                                    item.put("ItemTitle", "");
                                    item.put("ItemText", "");
                                    item.put("ItemSize", "");
                                    item.put("ItemProtect", "");
                                    item.put("ItemDowned", "");
                                }

                                fileItems.add(item);
                            }
                        }
                    } else if (replyLength == 4) {
                        byte[] content = new byte[replyLength];
                        ListFile.socketIn.readFully(content);
                        final String reply = new String(content, "ASCII");
                        // Toast and titleView must be touched on the UI thread, and this method
                        // runs on a worker, so the status word is shown from a posted Runnable.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (reply.equals("NOSD")) {
                                    Toast.makeText(ListFile.this, "webcamera no SD card", Toast.LENGTH_LONG).show();
                                    titleView.setText("webcamera no SD card");
                                } else if (reply.equals("BUSY")) {
                                    Toast.makeText(ListFile.this, "webcamera busy!", Toast.LENGTH_LONG).show();
                                    titleView.setText("webcamera busy");
                                } else {
                                    Toast.makeText(ListFile.this, "webcamera error!", Toast.LENGTH_LONG).show();
                                    titleView.setText("webcamera error");
                                }
                            }
                        });
                        finished = true;
                    } else {
                        // any other reply ends the listing; its body is read so the next
                        // request's reply starts on a header
                        ListFile.socketIn.readFully(new byte[replyLength]);
                        finished = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // a read error or a malformed record ends the listing; the rows read so far are
                // still shown
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(ListFile.this, "webcamera error!", Toast.LENGTH_LONG).show();
                    }
                });
            } finally {
                // message 15 carries the record total and is sent from finally, so the list is
                // shown after an error as well
                Message message = new Message();
                message.what = 15;
                message.obj = totalCount;
                messageHandler.sendMessage(message);
            }
        }
    }

    /**
     * Canonical paths resolve "." and ".." segments, so a reported name such as "../x.MOV" lands
     * outside the folder and fails; the appended separator keeps a sibling such as ".../abc" from
     * matching folder ".../ab", and the folder itself also fails.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside, so that row is skipped.
            return false;
        }
    }

    /**
     * Names shorter than 16 characters give an empty result; longer ones give the text before the
     * last underscore, e.g. "CLIP_A_B_0001.MOV" gives "CLIP_A_B". Callers need an underscore in
     * such names, because lastIndexOf then returns -1 and substring throws.
     */
    public String getFileBaseName(File url) {
        String filename = "";
        if (url.getName().isEmpty() || url.getName().length() < 16) {
            return filename;
        }
        int pos = url.getName().lastIndexOf("_");
        filename = url.getName().substring(0, pos);
        return filename;
    }

    /**
     * Waits for the download and thumbnail threads to end by themselves, retrying a join that is
     * interrupted, so it returns only after both have finished; onDestroy sets destroyed to 1
     * before calling it.
     */
    public void stopWorkers() {
        boolean joining = true;
        if (downloadThread != null) {
            // retry until the thread has been joined
            while (joining) {
                try {
                    downloadThread.join();
                    joining = false;
                } catch (InterruptedException e) {
                }
            }
            downloadThread = null;
        }
        if (thumbLoader != null) {
            joining = true;
            while (joining) {
                try {
                    thumbLoader.join();
                    joining = false;
                } catch (InterruptedException e) {
                }
            }
            thumbLoader = null;
        }
    }

    /**
     * Clicks are disabled while the adapter is rebuilt, and fileItems is sorted in place first so
     * the adapter's row order matches the list. The five keys bind in order to the five view ids,
     * and fCount, the total from message 15, is appended straight before "files", e.g. "12files".
     */
    public void showFileList(int fCount) {
        ListView fileListView = getListView();
        fileListView.setClickable(false);
        int layoutId = viewMode == 1 ? R.layout.fileitemms : R.layout.fileitem;
        sortFileList();
        fileAdapter = new SimpleAdapter(this, fileItems, layoutId, new String[]{"ItemImage", "ItemTitle", "ItemText", "ItemSize", "ItemSel"}, new int[]{R.id.ItemImage, R.id.ItemTitle, R.id.ItemText, R.id.ItemSize, R.id.ItemCheck});
        fileAdapter.setViewBinder(new ItemViewBinder(this));
        fileListView.setAdapter(fileAdapter);
        this.getListView().setTextFilterEnabled(true);
        fileListView.setClickable(true);
        titleView.setText(rootPath + subFolder + "/\n " + fCount + "files");
    }

    /**
     * Levels 1 to 4 map to debug, info, warning and error; any other level is dropped.
     */
    public void logMessage(int level, String msg) {
        if (debugMode) {
            switch (level) {
                case 1:
                    Log.d(logTag, msg);
                    break;
                case 2:
                    Log.i(logTag, msg);
                    break;
                case 3:
                    Log.w(logTag, msg);
                    break;
                case 4:
                    Log.e(logTag, msg);
            }
        }
    }

    public void showToast(String errMsg) {
        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * Reposts the notification built in onCreate under notificationId, which updates the one shown
     * entry.
     */
    public void showDownloadNotification() {
        notificationManager.notify(notificationId, notification);
    }

    /**
     * FileComparator decides the order; an empty list is not sorted.
     */
    public void sortFileList() {
        if (!fileItems.isEmpty()) {
            Collections.sort(fileItems, new FileComparator(this));
        }
    }

    /**
     * Needs showFileList to have created fileAdapter first; the sort is in place, so the adapter
     * only has to be told the data changed.
     */
    public void refreshFileList() {
        sortFileList();
        fileAdapter.notifyDataSetChanged();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Needs launch extras: a missing bundle makes getExtras return null and the reads below throw.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(logTag, "onCreate");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // a window feature must be requested before setContentView
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The download root is external storage plus the downpath string and a trailing slash;
        // subFolder is appended to it later.
        rootPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.downpath) + "/";
        this.setContentView(R.layout.filelist);
        ListFile.appContext = getApplicationContext();
        networkHelper = new NetworkHelper(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before the notification is built against the "download" id; low
        // importance keeps the progress notification quiet.
        notificationManager.createNotificationChannel(new NotificationChannel("download", getString(R.string.downing), NotificationManager.IMPORTANCE_LOW));
        // The notification carries a custom layout with a progress bar starting at 0 of 100, and
        // tapping it opens StopDownPage once because of FLAG_ONE_SHOT.
        notification = new Notification.Builder(this, "download").setSmallIcon(android.R.drawable.stat_sys_download).setTicker(getString(R.string.downing)).setWhen(System.currentTimeMillis()).build();
        notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
        notification.contentView.setProgressBar(R.id.pb, 100, 0, false);
        notification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, StopDownPage.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        menuLayout = findViewById(R.id.rlfilemenu);
        cancelButton = findViewById(R.id.btnCancel);
        selectAllButton = findViewById(R.id.btnSelAll);
        deleteButton = findViewById(R.id.btnDelSel);
        moreButton = findViewById(R.id.btnMore);
        moreButton.setOnClickListener(new MoreClickListener(this));
        deleteButton.setOnClickListener(new DeleteClickListener(this));
        cancelButton.setOnClickListener(new CancelClickListener2(this));
        selectAllButton.setOnClickListener(new SelectAllClickListener(this));
        titleView = findViewById(R.id.listtitle);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
        titleView.setText(R.string.title_file_list);
        ListView lv = getListView();
        lv.setOnItemClickListener(new ItemClickListener(this));
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setOnScrollListener(new ScrollListener(this));
        intent = getIntent();
        extras = intent.getExtras();
        wifiRouter = extras.getInt("WifiRouter");
        webcamInfo = (WebcamInfo) extras.getSerializable("selNc");
        if (webcamInfo != null) {
            // Local files go under the camera's IP unless it has a non-empty uid, which replaces
            // it; the uid "sportdv000" maps to the "mymedia" folder instead.
            subFolder = webcamInfo.getIp();
            if (webcamInfo.getUid() != null && !webcamInfo.getUid().isEmpty()) {
                if (webcamInfo.getUid().equals("sportdv000")) {
                    subFolder = "mymedia";
                } else {
                    subFolder = webcamInfo.getUid();
                }
            }

            // Only a camera passed in the "selNc" extra gets a connection thread; without it the
            // list stays empty.
            new ConnectThread(this).start();
        }

        if (extras.getString("DebugMode") != null && extras.getString("DebugMode").equals("1")) {
            debugMode = true;
        }

        // The visible window starts at row 0 with 5 rows on page 0.
        firstVisibleRow = 0;
        visibleRows = 5;
        pageIndex = 0;
    }

    /**
     * Dialog 1 is the per-file menu, 2 a single delete confirmation, 3 the delete-selected
     * confirmation, 5 the more menu and 6 an open confirmation. Dialogs 1 and 3 return null while
     * a download thread exists, so no dialog appears then.
     */
    protected Dialog onCreateDialog(int id) {
        HashMap c_map;
        String[] menuString;
        switch (id) {
            case 1:
                c_map = (HashMap) fileItems.get((int) selectedPosition);
                menuString = getResources().getStringArray(R.array.select_file_items);
                // For a protected row, the second menu entry is relabelled to unprotect.
                if (c_map.get("ItemProtect").equals("R")) {
                    menuString[1] = getResources().getString(R.string.menu_unprotect);
                }

                logMessage(2, "c_map " + selectedPosition + ";Protect =" + c_map.get("ItemProtect"));
                if (downloadThread != null) {
                    Toast.makeText(this.getApplicationContext(), "Download is running!", Toast.LENGTH_LONG).show();
                    return null;
                }

                return (new android.app.AlertDialog.Builder(this)).setTitle(R.string.title_webcam).setItems(menuString, new MenuItemClickListener(this)).create();
            case 2:
                return (new android.app.AlertDialog.Builder(this)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.deltitle).setPositiveButton(R.string.downstopok, new DeleteOkListener(this)).setNegativeButton(R.string.downstopno, new DeleteAllCancelListener(this)).create();
            case 3:
                if (downloadThread != null) {
                    Toast.makeText(this.getApplicationContext(), "Download is running!", Toast.LENGTH_LONG).show();
                    return null;
                }

                int selall = 0;

                // Only rows whose ItemSel is true count; protected and placeholder rows have no
                // ItemSel and are passed over.
                for (int i = 0; i < fileItems.size(); ++i) {
                    c_map = (HashMap) fileItems.get(i);
                    logMessage(3, "" + c_map);
                    if (c_map.get("ItemSel") != null && (Boolean) c_map.get("ItemSel")) {
                        ++selall;
                    }
                }

                logMessage(3, "selall:" + selall);
                // With three rows selected the title reads delalltitle1 + "3" + delalltitle2; with
                // none the switch breaks and no dialog is returned.
                if (selall > 0) {
                    return (new android.app.AlertDialog.Builder(this)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getResources().getString(R.string.delalltitle1) + selall + getResources().getString(R.string.delalltitle2)).setPositiveButton(R.string.downstopok, new DeleteAllOkListener(this)).setNegativeButton(R.string.downstopno, new DeleteAllCancelListener(this)).create();
                }
                break;
            case 5:
                menuString = getResources().getStringArray(R.array.select_file_moremenu);
                return (new android.app.AlertDialog.Builder(this)).setTitle(R.string.title_webcam).setItems(menuString, new MoreMenuListener(this)).create();
            case 6:
                return (new android.app.AlertDialog.Builder(this)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.mdataopentitle).setPositiveButton(R.string.downstopok, new OpenOkListener(this)).setNegativeButton(R.string.downstopno, new DeleteAllCancelListener(this)).create();
            default:
                return null;
        }

        return null;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * The static fields outlive this instance, so viewMode and allSelected are reset here. The
     * workers are joined before the socket is closed and connectState returns to 0.
     */
    public void onDestroy() {
        super.onDestroy();
        ListFile.destroyed = 1;
        viewMode = 0;
        allSelected = 0;
        stopWorkers();

        try {
            if (connectState == 1) {
                logMessage(3, "---DESTROY---");
                if (socket != null) {
                    ListFile.socket.close();
                }

                ListFile.socket = null;
                connectState = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the camera socket on back before the default handling finishes the activity; the
     * method returns true for every key, whatever the superclass returned.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // the camera socket is closed before the default back handling runs
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (connectState == 1) {
                    logMessage(3, "---DESTROY---");
                    if (socket != null) {
                        ListFile.socket.close();
                    }

                    ListFile.socket = null;
                    connectState = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onKeyDown(keyCode, event);
        return true;
    }

    /**
     * Only menu_del reports the item as handled, by falling into the default return with flag set;
     * it performs no action here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = false;
        switch (item.getItemId()) {
            case R.id.menu_del:
                flag = true;
            default:
                return flag;
        }
    }

    /**
     * Removing dialogs 1, 3 and 5 drops the cached instance, so the next showDialog calls
     * onCreateDialog again and rebuilds it from the current row, protect state and selection
     * count; dialogs 2 and 6 stay cached.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 1:
                this.removeDialog(1);
                return;
            case 3:
                this.removeDialog(3);
                return;
            case 5:
                this.removeDialog(5);
            default:
        }
    }

    /**
     * The network-type check runs only when wifiRouter is 0; any type other than 0 or 1 shows a
     * tip toast.
     */
    public synchronized void onResume() {
        super.onResume();
        logMessage(2, "---RESUME---");
        if (wifiRouter == 0) {
            int apntype = NetworkHelper.getNetworkType(appContext);
            logMessage(3, "apntype=" + apntype);
            if (apntype != 1 && apntype != 0) {
                Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.tip_openmobiledata), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
