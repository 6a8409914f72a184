package com.gallazo.w_dvp2p_hd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class P2P_Player extends Activity {

	Intent intent;
	Bundle extras;
	String p2pId;
	String p2pPassword;
	
	// Widgets to be used in the form
	StreamView p2pVideoView;
	@Override
	
	public void onCreate(Bundle savedInstanceState) {
	  
	  super.onCreate(savedInstanceState);
	  // requestWindowFeature must run before setContentView, or Android throws.
	  getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  setContentView(R.layout.p2pplayer);
	  
	  // Retrieve the intent and the bundle
	  intent = getIntent();
	  // The starting intent must carry the P2PID and P2PPASS extras.
	  extras = intent.getExtras();
	 
	  p2pId = extras.getString("P2PID");
	  p2pPassword=extras.getString("P2PPASS");
	  
	  
	  Log.d("com.rtspactivity", "P2PView -- "+p2pId+"/"+p2pPassword);
	  
	  // Obtain and initialise the video view
	  p2pVideoView = findViewById(R.id.p2pView1); 
	  Log.d("com.rtspactivity", "P2PView step1");
	  p2pVideoView.connect(p2pId, p2pPassword);
	  
	  // A negative avIndex after connect means the connection failed, so the activity closes.
	  if(p2pVideoView.avIndex < 0 ){
		  Toast.makeText(getApplicationContext(), "P2P failed!", Toast.LENGTH_LONG).show();
		  finish();
	  }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_media__player, menu);
		return true;
	}

}
