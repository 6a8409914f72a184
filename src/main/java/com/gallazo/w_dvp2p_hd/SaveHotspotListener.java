/*
 * Copies the SSID and password fields into the activity's extras under "ssid" and "pass" and
 * attaches them to its intent. It returns that intent with RESULT_OK and finishes, which hands
 * both values back to the activity that started it.
 */
package com.gallazo.w_dvp2p_hd;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

class SaveHotspotListener
implements View.OnClickListener {
    final EditHotspots hotspots;

    SaveHotspotListener(EditHotspots editHotspots) {
        this.hotspots = editHotspots;
    }

    @Override
    public void onClick(View view) {
        this.hotspots.extras.putString("ssid", ((EditText)this.hotspots.findViewById(R.id.editHotSSID)).getText().toString());
        this.hotspots.extras.putString("pass", ((EditText)this.hotspots.findViewById(R.id.editHotPassword)).getText().toString());
        this.hotspots.intent.putExtras(this.hotspots.extras);
        this.hotspots.setResult(Activity.RESULT_OK, this.hotspots.intent);
        this.hotspots.finish();
    }
}
