/*
 * Handles a tap on a file row. In selection mode (viewMode 1) it flips the row's ItemSel by
 * swapping in a copied map and redraws the list, but refuses rows whose ItemProtect is "R" with a
 * toast.
 */
package com.gallazo.w_dvp2p_hd;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.HashMap;

class ItemClickListener implements AdapterView.OnItemClickListener {
	final ListFile listFile;

	ItemClickListener(ListFile listFile) {
		this.listFile = listFile;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Log.i("ListFile", "Clicked "+id);
		// The row id, not the position, is stored, and MenuItemClickListener later uses
		// selectedPosition to look up the row.
		ListFile.selectedPosition = id;
		if (ListFile.viewMode == 1)	{
			
			final HashMap onePair=(HashMap)ListFile.fileItems.get((int) ListFile.selectedPosition);
			HashMap map = new HashMap();
			
			final String protect = "" + onePair.get("ItemProtect");
			if (protect.equals("R"))
			{
				Toast.makeText(listFile.getApplicationContext(),
						listFile.getResources().getString(R.string.tip_readonlynodel), Toast.LENGTH_SHORT).show();
				return;
			}
			
			map.put("ItemImage", onePair.get("ItemImage"));
			map.put("ItemTitle", onePair.get("ItemTitle"));
			map.put("ItemText", onePair.get("ItemText"));
			map.put("ItemSize", onePair.get("ItemSize"));
			map.put("ItemIntSize", onePair.get("ItemIntSize"));
			map.put("ItemExt", onePair.get("ItemExt"));
			map.put("ItemProtect", onePair.get("ItemProtect"));
			// Unboxing needs ItemSel set on the row. The other seven keys are copied unchanged
			// into the replacement map.
			boolean selected = (Boolean)onePair.get("ItemSel");
			selected = !selected;
			map.put("ItemSel", selected);
			ListFile.fileItems.set((int) ListFile.selectedPosition, map);
			listFile.refreshFileList();
		}
		else {
			// Outside selection mode, dialog 1 opens only while thumbsLoading is 0.
			if (listFile.thumbsLoading == 0) {
				listFile.showDialog(1);
			}
		}
	}

}
