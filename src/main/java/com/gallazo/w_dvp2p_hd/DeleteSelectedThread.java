/*
 * Sends one delete request over the shared socket for each selected row and reads a 5-byte reply
 * for each. busyCount is 1 while the loop runs and 0 after it, and the loop ends early once
 * destroyed becomes 1. A failed write or read is printed and the loop goes on to the next row.
 */
package com.gallazo.w_dvp2p_hd;

import java.util.HashMap;

public class DeleteSelectedThread extends Thread
{
	final ListFile listFile;
	
	public DeleteSelectedThread (ListFile listFile) {
		this.listFile = listFile;
	}

    public void run()
    {
        ListFile.busyCount = 1;
        for (int i = 0; (i < ListFile.fileItems.size()) && (ListFile.destroyed != 1); i++)
        {
            HashMap item = (HashMap)ListFile.fileItems.get(i);
            // Rows with no ItemSel, or with ItemSel false, are skipped.
            if ((item.get("ItemSel") == null) || (!(Boolean) item.get("ItemSel"))){
                continue;
            }
            String title = "" + item.get("ItemTitle");
            // The character at index 8 is dropped, so "ABCDEFGH.JPG" becomes "ABCDEFGHJPG". The
            // title needs at least 12 characters, and this step is outside the try.
            String name11 = title.substring(0, 8) + title.substring(9, 12);

            // delete request: 4-byte header followed by the 11-character file name
            byte[] request = new byte[15];
            request[0] = 0;
            request[1] = (byte) 0xA2;
            request[2] = 0;
            request[3] = 11;
            System.arraycopy(name11.getBytes(), 0, request, 4, name11.length());
            try
            {
            	ListFile.socketOut.write(request);
                ListFile.socketOut.flush();
                byte[] response = new byte[5];
                // readFully blocks until all 5 bytes arrive, and only byte 4 is logged.
                ListFile.socketIn.readFully(response);
                listFile.logMessage(2, "del thread, resp:" + response[4]);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        ListFile.busyCount = 0;
    }
}
