/*
 * Backs the form used to add a new P2P camera or edit a stored one. onCreate reads the mode and id
 * from the launching intent, then either clears the form or loads the stored row from
 * WebcamDatabase by index. The form can also be filled from a QR scan or from a device chosen in
 * SearchListActivity, both of which come back through onActivityResult. Saving, cancelling, share
 * codes and device search are handled by listener classes that get this activity, and the
 * share-code entry dialog is built in onCreateDialog under id 1.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EditUrlActivity extends Activity {
    WebcamDatabase helper = new WebcamDatabase(this);
	android.content.Intent intent;
	Bundle extras;
	public ProgressDialog progressDialog;
    /**
     * waitForSearch treats zero or below as a search still running and any positive value as
     * finished.
     */
    int searchStatus = 0;
	int editMode = 0; //0:new, 1:Edit
	int retryCount = 0;
	String wcid = "";
	/**
	 * Overwritten in onCreate: set to 11 for a new camera, or parsed from the stored row when
	 * editing.
	 */
	int cameraMode = 1;
	int streamMode = 1;
	List searchResults = new ArrayList();
	Handler uiHandler = new EditUrlActivityHandler(this);
	
	// waits up to 25 seconds for the search to end
	final void waitForSearch(){
		int retries = 25;
		try {
			// Checks once a second, so the calling thread sleeps for up to about 25 seconds, and
			// returns as soon as searchStatus turns positive.
			while(retries > 0 && searchStatus <= 0){
				retries--;
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	//search device
	final void showSearchDialog(){

        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(EditUrlActivity.this,
        		R.style.HoloAlertDialog)).create();
        dialog.setTitle(getText(R.string.title_other_devices));
        dialog.setIcon(android.R.drawable.ic_menu_more);
        View layout = dialog.getLayoutInflater().inflate(R.layout.search_device, null);
        dialog.setView(layout);
        ListView listSearchResult = layout.findViewById(R.id.lstSearchResult);
        Button btnRefresh = layout.findViewById(R.id.btnRefresh);
        
        // The adapter starts out bound to the dialog's inflater, and the refresh listener gets the
        // same adapter so it can update the list that is already shown.
        DeviceListAdapter adapter = new DeviceListAdapter(EditUrlActivity.this,dialog.getLayoutInflater());
        listSearchResult.setAdapter(adapter);
        // The item listener receives the dialog itself along with the activity.
        listSearchResult.setOnItemClickListener(new DeviceItemClickListener(this,dialog));
        //refresh the list
        btnRefresh.setOnClickListener(new RefreshListClickListener(this,adapter));
        dialog.show();
	}
	
    /**
     * A generic method that encrypt a string with XOR method
     *
     * @param input The word being encrypted
     * @return The encrypted word
     */
  public String encrypt(String input)
  {
      Log.e("EditPage", "enc in:"+input);
      byte[] bytes = input.getBytes();
      String output = "";

      for(int i=0;i<bytes.length;i++){
          
          // Each byte is XORed with 0x13 and written as two lowercase hex digits, so the output is
          // twice as long as the byte count. For example, "A" (0x41) becomes 0x52, giving "52".
          output += String.format("%02x",(bytes[i] & 0xff) ^ 0x13);
      }
      
      return output;
  }
  public void fillFields(WebcamInfo cam){
  	// A null camera leaves the form untouched.
  	if(cam != null){
	  	((EditText)findViewById(R.id.txtSerialNo)).setText(cam.uid);
	  	((EditText)findViewById(R.id.txtTUTK)).setText(cam.remark);
	  	((EditText)findViewById(R.id.txtIP)).setText(cam.ip);
	  	((EditText)findViewById(R.id.txtVPort)).setText(""+cam.port);
	  	((EditText)findViewById(R.id.txtCPort)).setText(""+cam.mediaPort);
	  	// The debug log is shown only when List1.debugMode is 1; otherwise the view is hidden.
	  	if(List1.debugMode == 1){//debug
	  		 ((TextView)findViewById(R.id.txtDebugLog)).setText(cam.debugLog);
	  	}else{
	  		 ((TextView)findViewById(R.id.txtDebugLog)).setVisibility(View.GONE);
	  	}
	  	// The format checkboxes and the two mode fields change only when path is non-empty. Path
	  	// holds ';'-separated tokens, so "mjwebcam;webcam" ticks both MJPEG and H.264.
	  	if(!cam.path.equals("")){
		  	((CheckBox)findViewById(R.id.cbH264)).setChecked(false);
		  	((CheckBox)findViewById(R.id.cbMJPG)).setChecked(false);
		  	String p[] = cam.path.split(";");
		  	for(int i=0;i < p.length;i++){
		  		if(p[i].equals("mjwebcam")){//MJPEG
		  			((CheckBox)findViewById(R.id.cbMJPG)).setChecked(true);
		  		}
		  		if(p[i].equals("webcam")){//H.264
		  			((CheckBox)findViewById(R.id.cbH264)).setChecked(true);
		  		}
		  	}
	        cameraMode = cam.mode;
	        streamMode = cam.streamType;
	  	}
	}
  }
  /**
     * A generic method that decrypt a string with XOR method.
     *
     * @param input The word being decrypted
     * @return The decrypted word
     */
  public String decrypt(String input)
  {
      String output = "";
      Log.e("EditPage", "dec in:"+input);
      // Input shorter than 42 characters returns an empty string without decoding anything.
      if(input.length() < 42) return output;
      byte[] bytes =new byte[input.length()/2];
      // Reads the input two hex characters at a time. With an odd length, the last character is
      // dropped. A pair that is not hex makes parseInt throw NumberFormatException.
      for(int i=0;i<input.length()/2;i++){
          String s = input.substring(i*2, i*2+2);
          Log.e("EditPage", "byte:"+s);
          // XOR with the same 0x13 undoes encrypt, so "52" turns back into 0x41, "A".
          bytes[i] = (byte)((Integer.parseInt(s,16) ^ 0x13) & 0xff);
        
      }
      output = new String(bytes);  
      
      return output;
  }	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
	        case 1:
	        	//SCANNER
	            if (resultCode == RESULT_OK) {
	                 // The scanned id goes into both the serial field and the TUTK field.
	                 final String result = data.getExtras().getString("result");
	                 Log.d("EditUrlActivity", "scan p2pid:"+ result);
                  	((EditText)findViewById(R.id.txtSerialNo)).setText(result);
                  	((EditText)findViewById(R.id.txtTUTK)).setText(result);
	            }
        	break;
	        case 2:
        	{
        		WebcamInfo cam = null;
        		if(resultCode==RESULT_OK){
        			// Request 2 returns a WebcamInfo from SearchListActivity, which is copied into
        			// the form through fillFields.
        			cam = (WebcamInfo)data.getSerializableExtra(SearchListActivity.EXTRA_WEBCAM);
        			fillFields(cam);
        		}
        	}
        	break;
	        default:
	        	break;
        }
    }    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.ncinfo);
        intent = new Intent();
        intent = getIntent();
        extras = intent.getExtras();
        // Bundle.getInt gives 0 when the key is missing, so an intent without Edit_Mode opens the
        // form as a new camera.
        editMode = extras.getInt("Edit_Mode");
        wcid = extras.getString("wcid");
        //fill data to the form
        TextView device = findViewById(R.id.TextView07);
        TextView serailNo = findViewById(R.id.TextView08);
        EditText nick = findViewById(R.id.txtNick);
        device.setText("P2P");
        serailNo.setText(getResources().getString(R.string.ncitem_tutk));
        nick.setText("Camera");   

        if(editMode == 0){
        	// Clears the form with a default WebcamInfo, then sets the modes to fixed starting
        	// values that replace whatever fillFields set.
        	fillFields(new WebcamInfo());
	        cameraMode = 11;
	        streamMode = 1;
          	
        }else if(editMode == 1){
            try {
	            // Fields are read by position in the returned array: 8 is the uid, also shown as
	            // the TUTK id, 9 the TUTK password, 12 the name, 2 the password, 3 the IP, 4 and 5
	            // the ports, 6 the format letters, and 10 and 11 the camera and stream modes.
	            String[] wc_data = helper.getWebcamById(wcid);
	            
	            String uid = wc_data[8];
	            String name = wc_data[12];
	        	String pass =wc_data[2];
	        	String ip = wc_data[3];
	        	String cport = wc_data[4];
	        	String vport = wc_data[5];
	            String mode =wc_data[6];
	            
		        ((EditText)findViewById(R.id.txtSerialNo)).setText(uid);
		        ((EditText)findViewById(R.id.txtSerialNo)).setEnabled(false);
		        ((EditText)findViewById(R.id.txtPass)).setText(pass);
		        ((EditText)findViewById(R.id.txtIP)).setText(ip);
		        ((EditText)findViewById(R.id.txtCPort)).setText(cport);
		        ((EditText)findViewById(R.id.txtVPort)).setText(vport);
		        ((EditText)findViewById(R.id.txtNick)).setText(name);
		        CheckBox h264 = findViewById(R.id.cbH264);
		        CheckBox mj = findViewById(R.id.cbMJPG);
		        h264.setChecked(false);
		        mj.setChecked(false);
				((EditText)findViewById(R.id.txtTUTK)).setText(wc_data[8]);
		  	  	((EditText)findViewById(R.id.txtTUTKPass)).setText(wc_data[9]);
		        cameraMode = Integer.parseInt(wc_data[10]);
		        streamMode = Integer.parseInt(wc_data[11]);
		  	  	// The format string is checked by letter: any "H" ticks H.264 and any "M" ticks
		  	  	// MJPEG, so "HM" ticks both.
		  	  	if(mode.indexOf("H") >= 0){
		    	  	h264.setChecked(true);
		        }
		        if(mode.indexOf("M") >= 0){
		    	  	mj.setChecked(true);
		        }
		        
            }catch(Exception ee){
            	// Any failure while loading, such as a missing id, a short array or a non-numeric
            	// mode, is only printed, and the form stays filled up to the field that failed.
            	ee.printStackTrace();
            }
        }
    	//OnClick Save
    	((Button)findViewById(R.id.btnOk)).setOnClickListener(new SaveDeviceClickListener(this));
    	//OnClick Cancel
    	((Button)findViewById(R.id.btnCancel)).setOnClickListener(new FinishActivityClickListener2(this));
    	//OnClick ShareCode
    	Button btnShareCode = findViewById(R.id.btnShareCode);
    	// The share-code button has different text for a new camera and an existing one, but the
    	// same listener handles both.
    	if(editMode == 0){//add new
    		btnShareCode.setText(R.string.btn_sharecode_input);
    	}else{
    		btnShareCode.setText(R.string.btn_sharecode);
    	}
        btnShareCode.setOnClickListener(new ShareCodeClickListener(this));
    	//OnClick Scan
    	((Button)findViewById(R.id.btnScanQR)).setOnClickListener(new ScanQrClickListener(this));
    	((Button)findViewById(R.id.btnSearch)).setOnClickListener(new SearchDeviceClickListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		boolean result= true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			setResult(RESULT_OK, intent);
			finish();
		}else{
			result= super.onKeyDown(keyCode,event);
		}
		return result;			
	}
	@Override
	protected Dialog onCreateDialog(int id) {
    	AlertDialog dialog = null;
    	switch(id){
    	case 1:
            // The inflated entry view is handed to ImportShareCodeListener, so the OK button can
            // read what was typed into it.
            final View shareCodeView = LayoutInflater.from(this).inflate(R.layout.dialog_share_entry,null); 
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.btn_sharecode_input)
            .setView(shareCodeView)
			.setCancelable(true)
            .setPositiveButton(R.string.ok, new ImportShareCodeListener(this, shareCodeView))
            .setNegativeButton(R.string.close, new NoOpDialogClickListener(this))
            .create();
    		break;
    	default:
    		break;
    	}
		// Any id other than 1 returns null, so no dialog is created for it.
		return dialog;
	}
	 	
}
