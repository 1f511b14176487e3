/*
 * Keeps a local SQLite list of app entries in one table, TBL_MORE_APP, which is created on first
 * open. addMoreApp inserts one row. getMoreApps reads every row back into AppItem objects, turning
 * null text into empty strings. clearMoreApps deletes all rows. Each method gets the database from
 * the helper, stores it in the shared db field and closes it in its finally block, so calls need
 * no set order and no connection stays open between them.
 */
package com.MelbeZa.GlassPhotoFrameEditor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.MelbeZa.GlassPhotoFrameEditor.model.AppItem;

import java.util.ArrayList;

public class AppDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "SERVICE_DB";
    private static final int DATABASE_VERSION = 1;

    /**
     * Handle from the latest getWritableDatabase call; each method overwrites it and closes it
     * before returning.
     */
    public SQLiteDatabase db;

    public AppDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String sBuffer;

        // MA_ID is an INTEGER PRIMARY KEY and so the SQLite rowid; the varchar columns get text
        // affinity, so priority and entry date are stored as text.
        sBuffer = "create table TBL_MORE_APP ( "
                + "MA_ID integer primary key, "
                + "MA_APP_NAME varchar, "
                + "MA_APP_PACKAGE varchar, "
                + "MA_ASSIGN_PACKAGE varchar, "
                + "MA_APP_LINK varchar, "
                + "MA_APP_ICON varchar, "
                + "MA_PRIORITY_ID varchar, "
                + "MA_DESCRIPTION varchar, "
                + "MA_ENTRY_DATE varchar);";

        sqLiteDatabase.execSQL(sBuffer);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Returns 1 when insert reports a rowid above 0 and 0 otherwise; errors are printed, not
     * thrown. MA_ID is the rowid, so id 7 gives insert result 7 and the method returns 1.
     * Inserting 7 again breaks the primary key, so insert returns -1 and the method returns 0.
     */
    public int addMoreApp(int id, String assignPackage, String appName, String appPackage,
                          String appLink, String appIcon, String priorityId, String description,
                          String entryDate) {
        db = this.getWritableDatabase();

        try {
            ContentValues cv = new ContentValues();

            cv.put("MA_ID", id);
            cv.put("MA_ASSIGN_PACKAGE", assignPackage);
            cv.put("MA_APP_NAME", appName);
            cv.put("MA_APP_PACKAGE", appPackage);
            cv.put("MA_APP_LINK", appLink);
            cv.put("MA_APP_ICON", appIcon);
            cv.put("MA_PRIORITY_ID", priorityId);
            cv.put("MA_DESCRIPTION", description);
            cv.put("MA_ENTRY_DATE", entryDate);

            if (db.insert("TBL_MORE_APP", null, cv) > 0) {
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            db.close();
        }
    }

    /**
     * Returns a new list on each call. It is empty when the table is empty or the query fails; if
     * a read throws partway, the rows read before it stay in the list. With no ORDER BY, row order
     * is whatever SQLite returns.
     */
    public ArrayList<AppItem> getMoreApps() {
        ArrayList<AppItem> moreApps = new ArrayList<>();

        db = this.getWritableDatabase();
        Cursor c = null;

        try {
            AppItem item;

            String query = "select * from TBL_MORE_APP";

            c = db.rawQuery(query, null);
            c.moveToFirst();

            do {
                item = new AppItem();

                item.assignAppId = c.getInt(c.getColumnIndex("MA_ID"));

                // Each text column is read twice, once for the null test and once for the value; a
                // SQL NULL becomes an empty string, so these fields are never null.
                item.assignAppPackage = (c.getString(c.getColumnIndex("MA_ASSIGN_PACKAGE")) != null) ?
                        c.getString(c.getColumnIndex("MA_ASSIGN_PACKAGE")) : "";

                item.appName = (c.getString(c.getColumnIndex("MA_APP_NAME")) != null) ?
                        c.getString(c.getColumnIndex("MA_APP_NAME")) : "";

                item.appPackage = (c.getString(c.getColumnIndex("MA_APP_PACKAGE")) != null) ?
                        c.getString(c.getColumnIndex("MA_APP_PACKAGE")) : "";

                item.appLink = (c.getString(c.getColumnIndex("MA_APP_LINK")) != null) ?
                        c.getString(c.getColumnIndex("MA_APP_LINK")) : "";

                item.appIcon = (c.getString(c.getColumnIndex("MA_APP_ICON")) != null) ?
                        c.getString(c.getColumnIndex("MA_APP_ICON")) : "";

                item.priorityId = (c.getString(c.getColumnIndex("MA_PRIORITY_ID")) != null) ?
                        c.getString(c.getColumnIndex("MA_PRIORITY_ID")) : "";

                item.description = (c.getString(c.getColumnIndex("MA_DESCRIPTION")) != null) ?
                        c.getString(c.getColumnIndex("MA_DESCRIPTION")) : "";

                item.entryDate = (c.getString(c.getColumnIndex("MA_ENTRY_DATE")) != null) ?
                        c.getString(c.getColumnIndex("MA_ENTRY_DATE")) : "";

                moreApps.add(item);
            }

            while (c.moveToNext());

            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also closes the cursor when a read threw, as the first one does on an empty table.
            if (c != null) c.close();
            db.close();
        }

        return moreApps;
    }

    public void clearMoreApps() {
        db = this.getWritableDatabase();

        try {
            // A null where clause removes every row but keeps the table; a failure is printed and
            // swallowed, so the caller gets no signal.
            db.delete("TBL_MORE_APP", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

}
