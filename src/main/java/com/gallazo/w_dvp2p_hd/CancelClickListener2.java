/*
 * Leaves selection mode: every row of fileItems gets ItemSel false, viewMode goes back to 0, the
 * list is redrawn with its current row count and the selection menu is hidden.
 */
package com.gallazo.w_dvp2p_hd;

import android.view.View;

import java.util.HashMap;

class CancelClickListener2 implements View.OnClickListener{
	final ListFile listFile;
	
	CancelClickListener2(ListFile listFile) {
		this.listFile = listFile;
	}
	
	@Override
	public void onClick(View v) {
		for (int i=0; i<ListFile.fileItems.size(); i++)	{
			HashMap perNode= (HashMap)ListFile.fileItems.get(i);
			// Each row is replaced with a new map that copies the other seven keys, so the row is
			// never edited in place.
			HashMap map = new HashMap();
			
			map.put("ItemImage", perNode.get("ItemImage"));
			map.put("ItemTitle", perNode.get("ItemTitle"));
			map.put("ItemText", perNode.get("ItemText"));
			map.put("ItemSize", perNode.get("ItemSize"));
			map.put("ItemIntSize", perNode.get("ItemIntSize"));
			map.put("ItemExt", perNode.get("ItemExt"));
			map.put("ItemProtect", perNode.get("ItemProtect"));
			map.put("ItemSel", false);
			ListFile.fileItems.set(i, map);
		}
		ListFile.viewMode = 0;
		listFile.showFileList(ListFile.fileItems.size());
		listFile.menuLayout.setVisibility(View.GONE);
	}
}
