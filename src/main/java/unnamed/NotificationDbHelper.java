/*
 * Keeps received notification messages in a local SQLite table and answers read and unread queries
 * on it. onCreate makes the table with an autoincrement id, the message text, a millisecond
 * timestamp and an isRead flag that defaults to 0. insertNotification adds unread rows,
 * markAllRead sets the flag on every row, hasUnread counts rows with the flag unset, and
 * loadRecentNotifications turns the newest rows into NotificationItem objects.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class NotificationDbHelper extends SQLiteOpenHelper {
	/**
	 * onUpgrade does nothing, so a database created under an older version keeps its existing
	 * table as it is.
	 */
	final static int DATABASE_VERSION = 4;
	final static String DATABASE_NAME = "phoenixmk.db";
	
	public NotificationDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);        
    }
 
    public void onCreate(SQLiteDatabase db) {
		String req = "CREATE TABLE IF NOT EXISTS notification (\n" +
				"\tid\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
				"\tmessage\tTEXT NOT NULL,\n" +
				"\tmessageDate\tINTEGER NOT NULL,\n" +
				"\tisRead INTEGER NOT NULL DEFAULT 0\n"+
				")";
		db.execSQL(req);
	}
	
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    
    public boolean insertNotification(String message){
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put("message", message);
    	// The time is stored as epoch milliseconds, and isRead is left at its default 0 so each
    	// new row counts as unread. The method returns true whatever the outcome of the insert.
    	values.put("messageDate", Calendar.getInstance().getTimeInMillis());
    	db.insert("notification", null, values);
    	return true;
    }
    
    public boolean markAllRead(){
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put("isRead", 1);
    	// A null where clause updates every row in the table.
    	db.update("notification", values, null, null);    	
    	return true;
    }
    
    public boolean hasUnread(){
    	SQLiteDatabase db = this.getWritableDatabase();
    	return DatabaseUtils.queryNumEntries(db, "notification", "isRead=0", null)>0;
    }
    
    /**
     * Returns at most the 50 newest rows, newest first, by descending id.
     */
    public ArrayList<NotificationItem> loadRecentNotifications(){
    	ArrayList<NotificationItem> items = new ArrayList<NotificationItem>();
    	
    	SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery("select message, messageDate, isRead from notification ORDER BY id DESC LIMIT 50", null);
		
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		c.moveToFirst(); 		
		while(!c.isAfterLast()){
			String message = c.getString(c.getColumnIndex("message"));
			long date = c.getLong(c.getColumnIndex("messageDate"));
			int isRead = c.getInt(c.getColumnIndex("isRead"));
			
			// A row counts as read only when isRead equals 1.
			NotificationItem item = new NotificationItem(message, Utils.toDate(date), isRead == 1);
			items.add(item);
			
			c.moveToNext();
		}
		c.close();
		
		return items;
    }
}
