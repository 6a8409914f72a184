/*
 * Keeps camera entries in a SQLite table named webcamdata, reached through a DatabaseHelper. It
 * offers insert, update, delete, lookup by id, count by TUTK and a full listing that maps rows to
 * WebcamInfo objects. Each method gets a database from the helper and closes it on its normal
 * path. Snapshots are stored as PNG blobs: compressToPng encodes them on write, and decodeBitmap
 * decodes them at half size on read.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class WebcamDatabase {
    private final Context context;
    /**
     * Created once in the constructor. Every method gets its database through it, and close()
     * closes it.
     */
    private DatabaseHelper helper;
    /**
     * Only countByTutk uses this field. The other methods use local variables, and
     * updateSnapshot's local shadows it.
     */
    private SQLiteDatabase database;
    
    public WebcamDatabase(Context cxt) {
        this.context = cxt;
        helper = new DatabaseHelper(this.context);
    }
    
    public void close() {
        helper.close();
    }
    /**
     * Sets the password of every row whose wctutk matches, so rows that share a TUTK all change.
     * An SQL error is only logged.
     */
    public void updatePassword(String TUTK,String passwd){
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            String sqlUpdate = "update webcamdata set wctutkpass=?"
            				+ " where wctutk=?";
            db.execSQL(sqlUpdate, new Object[] { passwd, TUTK });
            db.close();
            
        } catch ( SQLException e ) {
            Log.i("com.rtspactivity", "modify P2P pass failed");
        }
    }
    /**
     * A null or recycled bitmap makes compressToPng return null, which stores NULL in wcsnap.
     * getAllWebcams later reads that back as no snapshot. Every row with this TUTK is updated.
     */
    public void updateSnapshot(String TUTK,Bitmap snapshot){
    	SQLiteDatabase database = helper.getWritableDatabase();  
        
        ContentValues values = new ContentValues();  
        values.put("wcsnap", compressToPng(snapshot));
        database.update("webcamdata", values, "wctutk = ?", new String[] { String.valueOf(TUTK) });  
        database.close();  

    }
    /**
     * Deletes the row with the given wcid. It returns 0 whether a row matched, none did, or the
     * statement failed.
     */
    public int deleteWebcam(String id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String sqlCmd="";
        sqlCmd = "delete from webcamdata where wcid=?";
        try {
            db.execSQL(sqlCmd, new Object[] { id });  
            db.close();
        } catch ( SQLException e ) {
            Log.i("com.rtspactivity", "add webcam failed");
        }
        return 0;
    }
    
    public int insertWebcam(String wcsno, String wcaccount, String wcpass, String wcip,int wccport, int wcsport,String wcmedia,String wctutk,String wctutkpass,int wcisrq,int wcisau,String wcnick){
        try {
        	// A null wcid lets SQLite give the next free id; it is not returned, because the
        	// method always returns 0.
            SQLiteDatabase db = helper.getWritableDatabase();
            // Thirteen placeholders match the thirteen listed columns in order. The bound array
            // must keep the same count and order, or values land in the wrong columns.
            String sqlInsert = "insert into webcamdata "+
            		"(wcsno,wcid,wcaccount,wcpass,"+
            		"wcip,wccport,wcsport,"+
            		"wcmedia,wctutk,wctutkpass,"+
            		"wcisrq,wcisau,'wcnick')"+
            		"values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
            db.execSQL(sqlInsert, new Object[] { wcsno, null,
            		wcaccount, wcpass,
            		wcip, wccport, wcsport,
            		wcmedia, wctutk, wctutkpass,
            		wcisrq, wcisau, wcnick });
            db.close();
        } catch ( SQLException e ) {
            Log.i("com.rtspactivity", "add webcam failed");
        }
        
        return 0;
    }
    
    public void updateWebcam(String id, String wcsno, String wcaccount, String wcpass, String wcip,int wccport, int wcsport,String wcmedia,String wctutk,String wctutkpass,int wcisrq,int wcisau,String wcnick){
        int i=0;
        try {
        	Random r = new Random(System.currentTimeMillis());
        	i = r.nextInt(1000);
            SQLiteDatabase db = helper.getWritableDatabase();
            // Overwrites every editable column of the row whose wcid equals id; id is bound last
            // to match the where clause. An id with no row changes nothing and raises no error.
            String sqlUpdate = "update webcamdata set " +"" +
            		"wcsno=?,wcaccount=?,"+
            		"wcpass=?,wcip=?,"+
            		"wccport=?,wcsport=?,wcmedia=?,"+
            		"wctutk=?,wctutkpass=?,"+
            		"wcisrq=?,wcisau=?,"+
            		"wcnick=? where wcid=?";
            db.execSQL(sqlUpdate, new Object[] { wcsno, wcaccount,
            		wcpass, wcip,
            		wccport, wcsport, wcmedia,
            		wctutk, wctutkpass,
            		wcisrq, wcisau,
            		wcnick, id });
            db.close();
        } catch ( SQLException e ) {
            Log.i("com.rtspactivity", "add webcam failed");
        }
    }
    
    /**
     * Returns null, not an empty list, when the table has no rows, so callers must check for null.
     */
    public List getAllWebcams() {
        List<WebcamInfo> webcamList = null;
        
        SQLiteDatabase db = helper.getReadableDatabase();
  
        Cursor cursor = db.rawQuery("select * from webcamdata",null);
     
        if ( cursor != null ) {
            // moveToFirst and then one moveToNext per counted row visits each row exactly once.
            cursor.moveToFirst();
            int numRows = cursor.getCount(); 
            if(numRows>0){
            	webcamList = new ArrayList<WebcamInfo>();
	            for ( int i = 0; i < numRows; ++i ) {
	                WebcamInfo webcam = new WebcamInfo();
	                try{
	                	// Columns are read by position, so this depends on the table's column
	                	// order. An unparsable or null id becomes 0, a media port 5566, and a port
	                	// 7070. For example, a stored port of "abc" makes parseInt throw, and the
	                	// entry gets port 7070.
	                	webcam.setId(Integer.parseInt(cursor.getString(0)));
	                }catch(NumberFormatException e){
	                	webcam.setId(0);
	                }
	                webcam.setUser(cursor.getString(1));
	                webcam.setPassword(cursor.getString(2));
	                webcam.setIp(cursor.getString(3));
	                try{
	                	webcam.setMediaPort(Integer.parseInt(cursor.getString(4)));
	                }catch(NumberFormatException e){
	                	webcam.setMediaPort(5566);
	                }
	                try{
	                  	webcam.setPort(Integer.parseInt(cursor.getString(5)));
	                }catch(NumberFormatException e){
	                  	webcam.setPort(7070);
	                }
	                
	                webcam.setPath(cursor.getString(6));
	                webcam.setRemark(cursor.getString(8));
	                webcam.setSecret(cursor.getString(9));
	                webcam.setMode(cursor.getInt(10));
	                // Columns 7 and 11 are skipped; the nick is at 12 and the snapshot blob at
	                // 13.
	                webcam.setName(cursor.getString(12));
	                byte[] bytes = cursor.getBlob(13);

	                try {
	                    // A null or empty blob and any decode exception all give a null snapshot.
	                    // A decoded image comes back at half width and height.
	                    webcam.snapshot = bytes != null && bytes.length > 0 ? decodeBitmap(bytes) : null;
	                } catch (Exception ex) {
	                	webcam.snapshot = null;
	                }
	                webcamList.add(webcam);
	                cursor.moveToNext();
	            }
	            
	            cursor.close();
	            db.close();
            }else{
            	cursor.close();
                db.close();
            }
        }
        
        return webcamList;
    }
    
    /**
     * Copies the first 13 columns of the matching row as strings, leaving out the snapshot blob at
     * index 13. The id must exist: with no row, moveToFirst fails and getString throws.
     */
    public String[] getWebcamById(String id){
        String result[] = new String[13];
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "select * from webcamdata where wcid=?;";
        Cursor cursor = db.rawQuery(sql,new String[] { String.valueOf(id) });
        cursor.moveToFirst();
        for ( int i = 0; i < 13; ++i ) {
            result[i] = cursor.getString(i);
        }
        cursor.close();
        db.close();
        return result;
    }
    
    /**
     * Returns the number of rows with this wctutk. It is 0 both when none match and when the query
     * throws SQLException.
     */
    public int countByTutk(String TUTK){
    	int result = 0;
    	try{
            database = helper.getReadableDatabase();
            String sql = "select * from webcamdata where wctutk=?;";
            Cursor cursor = database.rawQuery(sql,new String[] { String.valueOf(TUTK) });
            result = cursor.getCount();
            cursor.close();
            database.close();
    	}catch (SQLException e){
    		System.out.println("get sno count failed!");
    	}
    	return result ;
    }
    
    /**
     * Builds decode options with the given sample size. A size of 2 keeps every second pixel in
     * each direction, so a 640x480 PNG decodes to 320x240. inNativeAlloc is set through
     * reflection; if the field is absent, NoSuchFieldException is caught and the options are
     * returned without it.
     */
    public static BitmapFactory.Options createDecodeOptions(int sampleSize)
    {
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	
    	options.inPurgeable = true;
    	options.inInputShareable = true;
    	options.inSampleSize = sampleSize;	
    	
    	try 
    	{
			Field field = BitmapFactory.Options.class.getField("inNativeAlloc");
			field.setBoolean(options, true);
		} 
    	catch (IllegalArgumentException e) 
    	{
			e.printStackTrace();
		} 
    	catch (SecurityException e) 
    	{
			e.printStackTrace();
		} 
    	catch (IllegalAccessException e) 
    	{
			e.printStackTrace();
		} 
    	catch (NoSuchFieldException e) 
    	{
			e.printStackTrace();
		}
    		
    	return options;
    }
    
    public static Bitmap decodeBitmap(byte[] data)
    {
    	ByteArrayInputStream iS = new ByteArrayInputStream(data);
    	// BitmapFactory returns null rather than throwing when the bytes are not a decodable
    	// image.
    	return BitmapFactory.decodeStream(iS, null, createDecodeOptions(2));
    }
    
    /**
     * PNG is lossless, so the quality argument 0 is ignored. A null or recycled bitmap returns
     * null before compress is called.
     */
    public static byte[] compressToPng(Bitmap bitmap)
    {
    	if(bitmap == null || bitmap.isRecycled())
    		return null;
    	
    	ByteArrayOutputStream oS = new ByteArrayOutputStream();
    	bitmap.compress(Bitmap.CompressFormat.PNG, 0, oS);
    	
    	return oS.toByteArray();
    }
  
}
