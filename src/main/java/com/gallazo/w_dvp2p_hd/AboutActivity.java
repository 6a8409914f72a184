/*
 * Shows the about screen with an info icon in the title bar and opens a StunClient connection that
 * reports through this activity's handler and reads from a fresh FrameQueue. The client is
 * configured and started in onCreate, and every connection is stopped again in onDestroy.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;

import com.gallazo.stun.StunClient;

public class AboutActivity extends Activity{
	StunClient p2pConnection = null;
	ImageView imageView;
    public Handler handler = new AboutHandler(this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
    	this.setContentView(R.layout.about_activity);
    	this.getWindow().setFeatureDrawableResource (Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
    	imageView = this.findViewById(R.id.P2PTestView1);
    	// The same handler goes both to the constructor and into uiHandler, and displayMode and
    	// source are set before start2, which starts the client with that setup.
    	p2pConnection = new StunClient(handler);
    	p2pConnection.uiHandler = handler;
    	p2pConnection.displayMode = 1;
    	p2pConnection.source = new FrameQueue();
    	p2pConnection.start2();
    	
    }
  
    /******Clean up the routine when the source window already closed****/ 

    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Stays null only if onCreate did not reach the constructor, so this check avoids calling
    	// stopAll on nothing.
    	if(p2pConnection != null){
    		p2pConnection.stopAll();
    	}
    }
}
