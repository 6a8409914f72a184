/*
 * Browses the files on a networked webcam and shows them in a grid. The activity opens a TCP
 * connection to the camera's media port and pages through the device's file list with 0xA1
 * requests. It parses each 36-byte record into a HashMap row in the static fileList, then fetches
 * JPG thumbnails with 0xA5 requests. Progress is reported to fileListHandler as message 14
 * (connect finished), 15 (list read, with the file count) and 16 (thumbnails read). The socket,
 * its streams, connState, fileList and selectedIndex are static, so they outlive one activity
 * instance. onDestroy joins the download worker and closes the socket.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class GridFile extends Activity
{
    static int count;
    static String currentName;
    /**
     * Root folder under external storage; in this class it appears only in the title text built by
     * showFileList.
     */
    static final String baseDir = Environment.getExternalStorageDirectory()
            .getPath() + "/STKViewer/";
    /**
     * Connection flag: 0 means no open socket and 1 means connected. connect opens a socket only
     * at 0, readFileList does nothing at 0, and onDestroy resets it to 0 after closing.
     */
    static int connState;
    /**
     * Set by connect and shared by readFileList and readThumbnails. Every request is followed by a
     * full read of its reply, so the two directions stay paired on this one stream.
     */
    static DataInputStream inStream;
    static Context appContext;
    static DataOutputStream outStream;
    /**
     * Rows of HashMap keyed ItemTitle, ItemText, ItemSize, ItemIntSize, ItemImage, ItemExt and
     * ItemProtect. The grid adapter is bound directly to this list, and readFileList clears and
     * refills it.
     */
    static ArrayList fileList;
    /**
     * Position in fileList of the chosen file, or -1 when none is chosen; onCreateDialog indexes
     * fileList with it, so it must hold a valid position before a dialog is shown.
     */
    static long selectedIndex;
    static long lastFileSize;
    static long totalBytes;
    static RandomAccessFile fileAccess;
    static File storageFile;
    WebcamDatabase helper;
    final private String tag = "GridFile";
    Notification downloadNotification;
    NotificationManager notificationManager;
    /**
     * Body length taken from the latest reply header; it stays -1 until the first list reply
     * arrives.
     */
    int replyLength;
    /**
     * Fixed id under which notifyProgress posts, so each post replaces the previous download
     * notification.
     */
    int notificationId;
    /**
     * Created in the constructor, so it is tied to the looper of the thread that constructs the
     * activity.
     */
    Handler uiHandler;
    Runnable progressRunnable;
    FileReceiveThread downloadThread;
    CameraCommand cameraCommand;
    WebcamInfo netConfig;
    String deleteName;
    long pendingOffset;
    int lastCommand;
    /**
     * Kept parallel to fileList: entry i is the JPEG bytes for row i, or null.
     */
    ArrayList thumbnails;
    int thumbnailIndex;
    private TextView titleView;
    private AlertDialog fileOpDialog;
    /**
     * Scratch space of 1 MiB that collects one thumbnail's chunks; it is reused for every file.
     */
    private byte[] buffer;
    private static Socket socket;
    Intent intent;
    Bundle extras;

    static
    {
        count = 0;
        connState = 0;
        fileList = new ArrayList();
        selectedIndex = -1;
        lastFileSize = 0;
        totalBytes = 0;
    }

    /**
     * Runs before onCreate, so the handlers, the database helper and the buffer exist before any
     * worker thread can use them.
     */
    public GridFile()
    {
        replyLength = -1;

        notificationId = 1234;
        uiHandler = new Handler();
        downloadThread = null;
        cameraCommand = null;
        netConfig = null;
        lastCommand = 0;
        thumbnails = new ArrayList();
        thumbnailIndex = 0;

        pendingOffset = 0;
        helper = new WebcamDatabase(this);
        buffer = new byte[1024 * 1024];
        fileListHandler = new GridFileHandler(this);
        progressRunnable = new DownloadProgressRunnable(this);
    }

    Handler fileListHandler;
    /**
     * Reads an unsigned big-endian 16-bit value. For example, bytes 0x01 and 0x20 give 0x0120,
     * which is 288; results range from 0 to 65535.
     */
    int readShort(byte[] buf, int index)
    {
        return (((buf[index] & 0xff) << 8) | ((buf[index + 1] & 0xff) << 0));
    } // end of readShort

    /**
     * Opens the camera connection with a 5000 ms connect timeout. A failure is only printed and
     * leaves connState at 0, so a later readFileList returns at once.
     */
    final void connect()
    {
        try
        {
            if (connState == 0)
            {
                socket = new Socket();
                socket.connect(new InetSocketAddress(netConfig.getIp(),
                        netConfig.getMediaPort()), 5000);
                outStream = new DataOutputStream(socket.getOutputStream());
                inStream = new DataInputStream(socket.getInputStream());

                connState = 1;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Message 14 is sent after success, after failure, and when a connection already
            // existed, so the handler always learns that this step finished.
            fileListHandler.obtainMessage(14).sendToTarget();
        }
    }

    /**
     * Fetches the list in pages of up to 400 records of 36 bytes each and rebuilds the shared
     * fileList. Message 15 is sent when paging ends, and the thumbnails are read after it unless
     * paging ended with an exception.
     */
    final void readFileList()
    {
        if (connState == 0)
        {
            return;
        }

        fileList.clear();

        boolean eof = false; // end file

        byte[] request;
        int totalFileCount = 0;
        int logicalFileCount = 0; // offset of the next page request
        Message msg;
        try
        {
            while (!eof)
            {

                // Request layout: bytes 0-1 hold command 0x00A1, and bytes 2-3 hold a payload
                // length of 8. Bytes 4-7 hold the big-endian start index and bytes 8-11 the page
                // size of 400. The second page, for example, sends start index 400 as 00 00 01 90.
                request = new byte[12];
                request[0] = 0;
                request[1] = (byte) 0xa1;
                request[2] = 0;
                request[3] = 8;
                request[4] = (byte) (logicalFileCount >> 24);
                request[5] = (byte) (logicalFileCount >> 16);
                request[6] = (byte) (logicalFileCount >> 8);
                request[7] = (byte) (logicalFileCount);

                request[8] = 0;
                request[9] = 0;
                request[10] = (byte) (400 >> 8);
                request[11] = (byte) (400);

                outStream.write(request);
                outStream.flush();

                // Every reply begins with a 4-byte header whose bytes 2-3 give the body length.
                request = new byte[4];

                inStream.readFully(request);
                try
                {
                    Log.e("com.rtspactivity", "readFileList -- header = " + request[0] + ";"
                            + request[1] + ";" + request[2] + ";" + request[3]);
                    replyLength = readShort(request, 2);
                    Log.e("com.rtspactivity", "readFileList -- len = " + replyLength);
                }
                catch (NumberFormatException nfe)
                {
                    replyLength = 0;
                }

                // A body made of whole records is a page of the list. For example, a 360-byte body
                // holds 10 records, ends paging and adds 10 to the total. A full page of 400
                // records is 14400 bytes.
                if (replyLength > 0 && replyLength % 36 == 0)
                {
                    request = new byte[replyLength];
                    inStream.readFully(request);
                    Log.d("com.rtspactivity", "readFileList -- content = " + request[0] + ";" + request[1] + ";" + request[2] + ";" + request[3]);
                    int fileInListCount = replyLength / 36;

                    totalFileCount += fileInListCount;

                    // A short page is the last one. A full page moves the start index on by 400
                    // and asks again, and a 0-length reply then ends the loop.
                    if (fileInListCount != 400)
                    {
                        eof = true;
                    }
                    else
                    {
                        logicalFileCount += 400;
                    }

                    if (fileInListCount > 0)
                    {
                        for (int i = 0; i < fileInListCount; i++)
                        {
                            HashMap map = new HashMap();

                            byte[] record = new byte[36];

                            // Each record's text starts 2 bytes into its 36-byte slot. For i = 1
                            // the text spans body bytes 38 to 67 and the size spans bytes 68 to
                            // 71.
                            int fileEntryOffset = i * 36 + 2;

                            System.arraycopy(request, fileEntryOffset, record, 0,
                                    30);

                            // Only the 30 text bytes are filled; the 6 trailing zero bytes become
                            // NUL characters at the end of the last comma field.
                            String strRecord = new String(record, "ASCII");

                            String[] parameters = strRecord.split(",");

                            long fileSize = 0;
                            // Builds the size from four big-endian bytes, so it ranges from 0 to 4
                            // GiB minus 1.
                            for (int cs = 30; cs < 34; cs++)
                            {
                                fileSize = (fileSize << 8) + (request[fileEntryOffset + cs] & 0xFF);
                            }

                            // Expected fields: file name with extension, date as 8 digits, time as
                            // 6 digits, and a flag whose first character marks read-only.
                            if (parameters.length >= 4)
                            {
                                // Drops the dot and the 3-letter extension, so "ABCD1234.JPG"
                                // becomes "ABCD1234".
                                map.put("ItemTitle", parameters[0].substring(0,
                                        parameters[0].length() - 4));
                                // Rearranges the date digits as 4/2/2 and the time digits as
                                // HH:MM:SS.
                                map.put("ItemText",
                                        parameters[1].substring(0, 4)
                                        + "/"
                                        + parameters[1].substring(4, 6)
                                        + "/"
                                        + parameters[1].substring(6, 8)
                                        + " "
                                        + parameters[2].substring(0, 2)
                                        + ":"
                                        + parameters[2].substring(2, 4)
                                        + ":"
                                        + parameters[2].substring(4, 6));
                                String size = "";

                                // Integer division truncates before the float step. For example,
                                // 5000000 bytes is above 1048576, (int)(5000000 / 1024) is 4882,
                                // and 4882 / 1024F gives "4.77 MB". Sizes up to 1024 bytes show as
                                // 1KB.
                                if (fileSize > 1073741824L)
                                    size = String.format("FileSize: %.02f GB", (int) (fileSize / 1024 / 1024) / 1024F);
                                else if (fileSize > 1048576L)
                                    size = String.format("FileSize: %.02f MB", (int) (fileSize / 1024) / 1024F);
                                else if (fileSize > 1024)
                                    size = String.format("FileSize: %.02f KB", (float) fileSize / 1024);
                                else
                                    size = String.format("FileSize: 1KB");

                                map.put("ItemSize", size);
                                // Holds the raw byte count as a Long, next to the formatted text
                                // in ItemSize.
                                map.put("ItemIntSize", fileSize);

                                String ext = parameters[0].substring(
                                        parameters[0].length() - 3,
                                        parameters[0].length());

                                // compare the file whether to lock
                                Log.d("com.rtspactivity", "Readonly=" + parameters[3]);
                                // A flag starting with "0" shows the locked icon whatever the
                                // extension. It also sets ItemProtect to "R", which makes
                                // onCreateDialog offer Unprotect.
                                if (parameters[3].subSequence(0, 1).equals("0"))
                                {
                                    map.put("ItemImage", R.drawable.locked);
                                    map.put("ItemExt", ext);
                                    map.put("ItemProtect", "R");
                                }
                                else
                                {
                                    // Extensions other than JPG and WAV are shown and typed as
                                    // AVI.
                                    if (ext.equals("AVI"))
                                    {
                                        map.put("ItemImage", R.drawable.favi);
                                        map.put("ItemExt", "AVI");
                                    }
                                    else if (ext.equals("JPG"))
                                    {
                                        map.put("ItemImage", R.drawable.fjpg);
                                        map.put("ItemExt", "JPG");
                                    }
                                    else if (ext.equals("WAV"))
                                    {
                                        map.put("ItemImage", R.drawable.fwav);
                                        map.put("ItemExt", "WAV");
                                    }
                                    else
                                    {
                                        map.put("ItemImage", R.drawable.favi);
                                        map.put("ItemExt", "AVI");
                                    }

                                    map.put("ItemProtect", "RW");
                                }
                            }
                            else
                            {
                                // A record with fewer than four fields becomes a blank row with no
                                // ItemExt, so readThumbnails gives it a null thumbnail.
                                map.put("ItemImage", R.drawable.favi);
                                map.put("ItemTitle", "");
                                map.put("ItemText", "");
                                map.put("ItemSize", "");
                                map.put("ItemProtect", "");
                            }
                            fileList.add(map);
                        }
                    }
                }
                else if (replyLength == 4)
                {
                    request = new byte[replyLength];
                    inStream.readFully(request);
                    final String status = new String(request, "ASCII");
                    // The status is shown through runOnUiThread because toasts and the title view
                    // must be touched on the UI thread.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if (status.equals("NOSD"))
                            {
                                Toast.makeText(GridFile.this, "webcamera no SD card",
                                        Toast.LENGTH_LONG).show();

                                titleView.setText("webcamera no SD card");
                            }
                            else if (status.equals("BUSY"))
                            {
                                Toast.makeText(GridFile.this, "webcamera busy!",
                                        Toast.LENGTH_LONG).show();

                                titleView.setText("webcamera busy");
                            }
                            else
                            {
                                Toast.makeText(GridFile.this, "webcamera error!",
                                        Toast.LENGTH_LONG).show();
                                titleView.setText("webcamera error");
                            }
                        }
                    });
                    eof = true;
                }
                else if (replyLength == 6)
                {
                    // the body is read so the thumbnail requests' replies start on a header
                    inStream.readFully(new byte[replyLength]);
                    eof = true;
                }
                else if (replyLength == 0)
                {
                    // A 0-length reply carries no body and ends paging; on a full last page this
                    // is how the loop stops.
                    Log.e("GridFile", "4268 end file");
                    eof = true;
                }

            }
            // The total count travels as the message object, for the handler to pass to
            // showFileList.
            msg = fileListHandler.obtainMessage(15);
            msg.obj = totalFileCount;
            msg.sendToTarget();
            // Thumbnails are requested only after the list has been fully paged, on the same
            // stream.
            readThumbnails();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // a read error or a malformed record ends the listing; the rows read so far are shown
            fileListHandler.obtainMessage(15, totalFileCount).sendToTarget();
        }
    }

    /**
     * Reads the thumbnail "<title>THN" of each picture in fileList as ListFile's ThumbLoader does:
     * 0xA5 requests from the offset read so far, until a chunk of length 0. Entry i of
     * thumbnails is the thumbnail of file i, null where there is none; message 16 shows them.
     */
    final void readThumbnails()
    {
        thumbnails.clear();
        try
        {
            for (thumbnailIndex = 0; thumbnailIndex < fileList.size(); thumbnailIndex++)
            {
                HashMap map = (HashMap) fileList.get(thumbnailIndex);
                String name = map.get("ItemTitle") + "THN";
                int done = 0;
                // Only rows with an 8-character title (11 with the suffix) and a JPG extension are
                // fetched. The loop repeats, asking for the next offset, until a chunk comes back
                // empty.
                while (name.length() == 11 && "JPG".equals(map.get("ItemExt")))
                {
                    // Request layout: bytes 0-1 hold command 0x00A5 and bytes 2-3 a payload length
                    // of 17. Bytes 4-5 hold the name length 11, bytes 6-16 the name, and bytes
                    // 17-20 the big-endian offset read so far.
                    byte[] request = new byte[21];
                    request[1] = (byte) 0xa5;
                    request[3] = 17;
                    request[5] = 11;
                    System.arraycopy(name.getBytes("ASCII"), 0, request, 6, 11);
                    request[17] = (byte) (done >> 24);
                    request[18] = (byte) (done >> 16);
                    request[19] = (byte) (done >> 8);
                    request[20] = (byte) (done);
                    outStream.write(request);
                    outStream.flush();

                    request = new byte[4];
                    inStream.readFully(request);
                    byte[] reply = new byte[readShort(request, 2)];
                    inStream.readFully(reply);
                    // Each chunk has a 20-byte header with the data length at 18. A shorter reply
                    // or an empty chunk ends the thumbnail.
                    int part = reply.length < 20 ? 0 : readShort(reply, 18);
                    if (part == 0)
                    {
                        break;
                    }
                    System.arraycopy(reply, 20, buffer, done, part);
                    done += part;
                }
                // Copies only this file's bytes out of the shared buffer. A null keeps the index
                // aligned with fileList when nothing was read.
                thumbnails.add(done > 0 ? Arrays.copyOf(buffer, done) : null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Sent even after an exception; in that case thumbnails stops at the failing file and can
        // be shorter than fileList.
        fileListHandler.obtainMessage(16).sendToTarget();
    }

    /**
     * Joins the download thread and keeps retrying after interrupts, so it returns only once the
     * thread has finished. The reference is then cleared.
     */
    public void waitForWorker()
    {
        if (downloadThread != null)
        {
            boolean retry = true;
            while (retry)
            {
                try
                {
                    downloadThread.join();
                    retry = false;
                }
                catch (InterruptedException e)
                {
                }
            }

            downloadThread = null;
        }
    }

    /**
     * Rebinds the grid to fileList; clicks are off while the adapter is replaced. fileCount is the
     * total that message 15 carried.
     */
    public void showFileList(int fileCount)
    {
        GridView gridview = findViewById(R.id.gridfile);
        gridview.setClickable(false);
        SimpleAdapter adapter = new SimpleAdapter(this, fileList,// it need the
                // List<? extends Map<String, ?>> about information of data.
                R.layout.gridfile_item,
                new String[]{"ItemImage", "ItemTitle", "ItemText"},
                new int[]{R.id.ItemImage, R.id.ItemTitle, R.id.ItemText});
        // SimpleAdapter binds no Bitmap itself, so a thumbnail that message 16 put in ItemImage is
        // set here
        adapter.setViewBinder(new SimpleAdapter.ViewBinder()
        {
            // Returning false lets SimpleAdapter apply its own binding to resource ids and text.
            public boolean setViewValue(View view, Object data, String text)
            {
                if (data instanceof Bitmap)
                {
                    ((ImageView) view).setImageBitmap((Bitmap) data);
                    return true;
                }
                return false;
            }
        });
        gridview.setAdapter(adapter);
        gridview.setClickable(true);

        titleView.setText(baseDir + "mymedia" + "/\n Total:" + fileCount + " files");
    }


    /**
     * Only menu 1 is handled. After show(), the dialog is widened to two thirds of the screen
     * width, for example 720 px on a 1080 px wide display.
     */
    public void showFileMenu(int menu, int fileType)
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        switch (menu)
        {

            case 1: // file operation menu
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                builder.setTitle(R.string.dialogtitle_fileop);
                builder.setItems(R.array.select_file_items,
                        new ItemMenuClickListener(this));
                fileOpDialog = builder.create();
                fileOpDialog.show();

                WindowManager.LayoutParams lp = fileOpDialog.getWindow()
                        .getAttributes();
                lp.width = dm.widthPixels * 2 / 3;
                fileOpDialog.getWindow().setAttributes(lp);
                break;
        }
    }


    public void showToast(String prompt)
    {
        Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
    }

    /**
     * Posts downloadNotification again under the same id, so changes made to its progress view
     * become visible.
     */
    public void notifyProgress()
    {
        notificationManager.notify(notificationId, downloadNotification);
    }

    /**
     * Requires a prior showFileMenu(1); until then fileOpDialog is null.
     */
    public void dismissFileMenu()
    {
        fileOpDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent)
    {
    }

    /**
     * Builds the download notification with a 0-100 progress bar. Tapping it opens StopDownPage,
     * and the PendingIntent can be used once. The worker starts only when a "selNc" WebcamInfo
     * was passed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid_file);
        // Stored statically so code without an activity reference can reach the application
        // context.
        appContext = this.getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications on this channel need it to exist before they are posted. Creating a
        // channel whose id already exists does not make a second one.
        notificationManager.createNotificationChannel(new NotificationChannel("download",
                getString(R.string.downing), NotificationManager.IMPORTANCE_LOW));
        downloadNotification = new Notification.Builder(this, "download")
                .setSmallIcon(android.R.drawable.stat_sys_download).setTicker(getString(R.string.downing))
                .setWhen(System.currentTimeMillis()).build();
        // The custom layout's progress bar (id pb) starts at 0 out of 100.
        downloadNotification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
        downloadNotification.contentView.setProgressBar(R.id.pb, 100, 0, false);

        downloadNotification.contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, StopDownPage.class),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        titleView = findViewById(R.id.listtitle);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setText(R.string.title_file_list);

        GridView gridView = findViewById(R.id.gridfile);
        // Taps on grid items go to GridItemClickListener with this activity.
        gridView.setOnItemClickListener(new GridItemClickListener(this));

        intent = this.getIntent();
        extras = intent.getExtras();

        // The WebcamInfo supplies the IP address and media port that connect uses.
        netConfig = (WebcamInfo) extras.getSerializable("selNc");

        if (netConfig != null)
        {
            new GridFileStartThread(this).start();
        }
    }

    /**
     * Builds dialog 1, the file action menu whose second entry reads Unprotect for read-only
     * files, and dialog 2, the delete confirmation. Any other id gives null.
     */
    @Override
    protected Dialog onCreateDialog(int menu)
    {
        Dialog dialog;

        HashMap item = (HashMap) fileList.get((int) selectedIndex);

        final String[] items = new String[]{"DownLoad", "Protect",
                "Delete", "Open"};

        // Blank rows hold "" here, so only rows flagged read-only switch the label.
        if (item.get("ItemProtect").equals("R"))
        {
            items[1] = "Unprotect";
        }

        Log.i("ListFile", "c_map " + selectedIndex + ";Protect ="
                + item.get("ItemProtect"));

        switch (menu)
        {
            case 1:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.title_webcam)
                        .setItems(items, new FileMenuClickListener(this))
                        .create();
                break;

            case 2:// del
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.deltitle)
                        .setPositiveButton(R.string.downstopok,
                                new ItemDeleteListener(this))
                        .setNegativeButton(R.string.downstopno,
                                new CancelClickListener(this)).create();
                break;

            default:
                dialog = null;
        }
        return dialog;
    }// end of onCreateDialog

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_rtsp, menu);
        return true;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ListFile.destroyed = 1;

        // Waits for the download worker first, so the socket is closed only after that thread has
        // ended.
        waitForWorker();

        try
        {
            if (connState == 1)
            {
                Log.i("ListFile", "---DESTROY---");
                // Closing the socket and resetting the static flag means the next connect opens a
                // new connection.
                socket.close();
                connState = 0;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    } // end of onDestroy


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {

            // The delete item is consumed without action; other items return false so the
            // framework can handle them.
            case R.id.menu_del:
                break;

            default:
                return false;
        }
        return true;
    }// end of onOptionsItemSelected

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id)
        {
            case 1:
                // Discards the cached dialog 1, so the next showDialog(1) calls onCreateDialog
                // again and builds its labels from the file chosen at that time.
                removeDialog(1);
                break;
            case 2:
                break;
            default:
        }
    }// end of onPrepareDialog

    @Override
    public synchronized void onResume()
    {
        super.onResume();
    }// end of onResume

}
