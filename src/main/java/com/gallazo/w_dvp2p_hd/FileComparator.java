package com.gallazo.w_dvp2p_hd;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Orders file-list rows by the key in sortKey: 0 is ItemText as a date, 1 is ItemIntSize, 2 is
 * ItemTitle. Every result is multiplied by sortOrder, so its sign sets ascending or descending
 * order.
 */
class FileComparator implements Comparator {
	final ListFile listFile;

	FileComparator(ListFile listFile) {
		this.listFile = listFile;
	}
	
	public int compareMaps(HashMap map1, HashMap map2)
    {
        if (listFile.sortKey == 0)
            try
            {
                // A new formatter is made per call because SimpleDateFormat is not thread-safe. A
                // row whose ItemText does not match this pattern compares equal to everything.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date date1 = dateFormat.parse("" + map1.get("ItemText"));
                Date date2 = dateFormat.parse("" + map2.get("ItemText"));
                if (date1.after(date2)) {
                	return listFile.sortOrder * 1;
                }
                if (!date1.before(date2)) {
                	return 0;
                }
                return listFile.sortOrder * -1;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return 0;
            }
        
        if (listFile.sortKey == 1) {
        	// Size rows must hold ItemIntSize as a Long. Any other type throws ClassCastException,
        	// which is not caught here.
        	long l1 = ((Long)map1.get("ItemIntSize")).longValue();
            long l2 = ((Long)map2.get("ItemIntSize")).longValue();
            if (l1 > l2) {
            	return listFile.sortOrder * 1;
            }
            if (l1 < l2) {
            	return listFile.sortOrder * -1;
            }
            return 0;
        }
        
        if (listFile.sortKey == 2) {
        	String itemName1 = "" + map1.get("ItemTitle");
            String itemName2 = "" + map2.get("ItemTitle");
            // The file number is the four digits after the prefix, e.g. 1 for "IMG_0001.JPG".
            int n1 = Integer.parseInt(itemName1.substring(4, 8));
            int n2 = Integer.parseInt(itemName2.substring(4, 8));
            if (n1 > n2) return listFile.sortOrder * 1;
            if (n1 < n2) return listFile.sortOrder * -1;
            return 0;
        }
        
        // Any other sortKey makes all rows compare equal, so the order is left unchanged.
        return 0;
    }
	
	public int compare(Object obj1, Object obj2) {
		return compareMaps((HashMap)obj1, (HashMap)obj2);
	}
	
}
