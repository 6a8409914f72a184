/*
 * Stores the tapped grid item's id as GridFile.selectedIndex and then opens the file menu.
 * FileMenuClickListener later uses that index to pick the fileList entry.
 */
package com.gallazo.w_dvp2p_hd;

import android.view.View;
import android.widget.AdapterView;

class GridItemClickListener implements AdapterView.OnItemClickListener {

	final GridFile gridFile;

	
	GridItemClickListener(GridFile gridfile) {
		gridFile = gridfile;
	}

	public void onItemClick(AdapterView parent, View view, int position, long id) {
		GridFile.selectedIndex = id;
		gridFile.showFileMenu(1, 0);
	}
}
