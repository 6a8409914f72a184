package com.gallazo.w_dvp2p_hd;

import android.view.View;
import android.widget.AdapterView;

class GridItemClickListener implements AdapterView.OnItemClickListener {

	final GridFile gridFile;

	
	GridItemClickListener(GridFile gridfile) {
		gridFile = gridfile;
	}

	public void onItemClick(AdapterView adapterview, View view, int i, long l) {
		GridFile.selectedIndex = l;
		gridFile.showFileMenu(1, 0);
	}
}
