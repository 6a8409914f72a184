/*
 * Each row is replaced by a fresh map that copies its other seven keys and sets a new ItemSel, and
 * the list is redrawn once after the whole pass.
 */
package com.gallazo.w_dvp2p_hd;

import android.view.View;

import java.util.HashMap;

/**
 * Select-all toggle, active only in selection mode. allSelected 0 selects every row not marked "R",
 * allSelected 1 clears every row, and then allSelected flips.
 */
class SelectAllClickListener implements View.OnClickListener{
	final ListFile listFile;
	SelectAllClickListener(ListFile listFile) {
		this.listFile = listFile;
	}
	
	@Override
	public void onClick(View view) {
			if (ListFile.viewMode == 1)	{
				for (int i=0; i<ListFile.fileItems.size(); i++)	{
					HashMap perNode = (HashMap)ListFile.fileItems.get(i);
					HashMap map = new HashMap();
					map.put("ItemImage", perNode.get("ItemImage"));
					map.put("ItemTitle", perNode.get("ItemTitle"));
					map.put("ItemText", perNode.get("ItemText"));
					map.put("ItemSize", perNode.get("ItemSize"));
					map.put("ItemIntSize", perNode.get("ItemIntSize"));
					map.put("ItemExt", perNode.get("ItemExt"));
					map.put("ItemProtect", perNode.get("ItemProtect"));
					if (ListFile.allSelected == 1)
						map.put("ItemSel", false);
					else{
						// Rows marked "R" are never selected here, so DeleteSelectedThread skips
						// them after a select-all.
						if (perNode.get("ItemProtect").equals("R"))
							map.put("ItemSel", false);
						else
							map.put("ItemSel", true);
					}
					ListFile.fileItems.set(i, map);
				}
				
				// Adding 1 modulo 2 turns 0 into 1 and 1 into 0.
				ListFile.allSelected = (ListFile.allSelected + 1) % 2;
				listFile.refreshFileList();
			}
	}

}
