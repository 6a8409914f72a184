/*
 * Shows the hotspot configuration form, with OK and Cancel buttons handled by separate listener
 * objects that get this activity. The back key closes the screen and hands back the launching
 * intent with RESULT_OK, so the caller always sees success when the user backs out.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;

public class EditHotspots extends Activity{
	/**
	 * Created as a field, so each activity instance gets its own database helper bound to this
	 * context.
	 */
	WebcamDatabase helper = new WebcamDatabase(this);
	int selectedIndex = 0;
	int count = 0;
	String label ="";
	android.content.Intent intent;
	Bundle extras;
	int pageSize = 1;
	int pageCount = 1;
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from started activities are only logged, and no other state changes.
		Log.d("Search", "onActivityResult " + resultCode);
	}	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_hotspots);
        setTitle(getText(R.string.dialogtitle_hotspots));
        intent = getIntent();
        extras = intent.getExtras();        
        // Replacing a missing extras bundle with an empty one means later reads of extras find an
        // empty bundle rather than null.
        if (extras == null) extras = new Bundle();
        findViewById(R.id.btnOK).setOnClickListener(new SaveHotspotListener(this));
        findViewById(R.id.btnCancel).setOnClickListener(new CloseClickListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_edit_url, menu);
        return true;
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		boolean result= true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// The intent passed back is the one that started this screen, so the caller gets back
			// its own extras unchanged.
			setResult(RESULT_OK, intent);
			finish();
		}else{
			// Every other key goes to the default Activity handling, and its return value is
			// passed on.
			result= super.onKeyDown(keyCode,event);
		}
		return result;			
	}        
}
