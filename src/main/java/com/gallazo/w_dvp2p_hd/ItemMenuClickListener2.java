package com.gallazo.w_dvp2p_hd;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

class ItemMenuClickListener2 implements DialogInterface.OnClickListener {
    final List1 list;

    ItemMenuClickListener2(List1 list) {
        this.list = list;
    }

    /**
     * which is the menu position: 0 deletes, 1 edits, 2 opens and 3 lists files for the webcam at
     * selectedPosition. Other values do nothing.
     */
    public void onClick(DialogInterface dialog, int which) {
        Intent intent;
        Bundle bundle;
        if (which == 0) {
        	// The store key is the id as a string. The store is closed before
        	// refreshcameraList() reloads.
        	list.mDBWebcam.deleteWebcam(""+list.myWebcamList.get(list.selectedPosition).getId());
        	list.mDBWebcam.close();
        	list.refreshcameraList();
        } else if (which == 1) {
            intent = new Intent(List1.appContext, EditUrlActivity.class);
            bundle = new Bundle();
            bundle.putInt("Edit_Mode", 1);
            bundle.putString("wcid", ""+list.myWebcamList.get(list.selectedPosition).getId());
            intent.putExtras(bundle);
            list.startActivityForResult(intent, list.m_nRequestCodeForEditCam);
        } else if (which == 2) {
            list.openDevice(list.myWebcamList.get(list.selectedPosition).remark);
        } else if (which == 3) {
            intent = new Intent(List1.appContext, ListFile.class);
            bundle = new Bundle();
            // The webcam object itself goes into the bundle, so it must be Serializable or the
            // cast throws.
            bundle.putSerializable("selNc", list.myWebcamList.get(list.selectedPosition));
            intent.putExtras(bundle);
            list.startActivity(intent);
        }
    }
}
