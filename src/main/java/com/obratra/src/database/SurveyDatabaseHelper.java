/*
 * Stores survey results in one SQLite table of row ID, survey ID, data and upload status. Callers
 * insert a Record, later update its data and status, list or count rows by status, and delete
 * either the uploaded rows or all rows. Upload status is plain text, so the status queries find
 * only the exact strings "true" and "false". updateResult lets exceptions through, while the other
 * read, insert, delete and count methods catch them and report failure as false, -1 or null.
 */
package com.obratra.src.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public class SurveyDatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "SurveyAndroid.db";
    /**
     * Changing this version in either direction makes onUpgrade drop and recreate the table, which
     * loses every stored result.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String _ID = BaseColumns._ID;
    private static final String TABLE_NAME = "Results";
    private static final String c_surveyId = "surveyId";
    private static final String c_data = "data";
    private static final String c_uploadStatus = "uploadStatus";
    /**
     * _ID is an INTEGER PRIMARY KEY, so SQLite assigns it on insert; insertResult never supplies
     * one.
     */
    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY," +
                    c_surveyId + " TEXT," +
                    c_data + " TEXT," +
                    c_uploadStatus +" TEXT" +
                    " )";

    public SurveyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Sends a version drop to the same drop-and-recreate path instead of the default downgrade
     * failure.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    public Boolean deleteUploadedResults(){
        Boolean result = false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Removes rows whose status is exactly "true"; delete returns the number of rows
            // removed, so removing zero rows still reports success.
            long value = db.delete(TABLE_NAME, c_uploadStatus + " = ?",new String[]{"true"});
            if (value < 0)
                result = false;
            else
                result = true;
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    public Boolean deleteAllResults() {
        Boolean result = false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // The where clause "1" matches every row, and passing it instead of null makes delete
            // return the count of deleted rows.
            long value = db.delete(TABLE_NAME,"1",null);
            if (value < 0)
                result = false;
            else
                result = true;
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    public List<ResultRecords.Record> getNotUploadedResults() {
        List<ResultRecords.Record> list;
        Cursor cursor = null;
        list = new ArrayList<ResultRecords.Record>();
        try {
            // Selects only the ID and status columns, oldest ID first, so each record comes back
            // with a null survey ID and null data; getResultById fetches a full row by ID.
            cursor = getReadableDatabase().query(TABLE_NAME, new String[]{ _ID, c_uploadStatus}, c_uploadStatus + "=?", new String[] {"false"}, null, null, _ID + " ASC");
            if (cursor.moveToFirst()) {
                do {
                    ResultRecords.Record rec = new ResultRecords.Record();
                    rec.setId(cursor.getString(cursor.getColumnIndex(_ID)));
                    rec.setSurveyId(null);
                    rec.setData(null);
                    rec.setUploadStatus(cursor.getString(cursor.getColumnIndex(c_uploadStatus)));
                    list.add(rec);

                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // Any failure returns null rather than a partial list, while an empty table returns an
            // empty list.
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }

    public List<ResultRecords.Record> getAllResults() {
        List<ResultRecords.Record> list;
        Cursor cursor = null;
        list = new ArrayList<ResultRecords.Record>();
        try {
            cursor = getReadableDatabase().query(TABLE_NAME, new String[]{_ID,  c_uploadStatus}, null, null, null, null, _ID + " ASC");
            if (cursor.moveToFirst()) {
                do {
                    ResultRecords.Record rec = new ResultRecords.Record();
                    rec.setId(cursor.getString(cursor.getColumnIndex(_ID)));
                    rec.setSurveyId(null);
                    rec.setData(null);
                    rec.setUploadStatus(cursor.getString(cursor.getColumnIndex(c_uploadStatus)));
                    list.add(rec);

                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }

    public ResultRecords.Record getResultById(String id) {
        ResultRecords.Record rec = new ResultRecords.Record();
        Cursor cursor = null;
        try {
            // Looks the row up by its primary key, so at most one row matches, and the ID is bound
            // as a parameter.
            cursor = getReadableDatabase().query(true,TABLE_NAME, new String[]{_ID, c_data, c_surveyId, c_uploadStatus}, _ID + "=?", new String[]{String.valueOf(id)}, null, null, _ID + " ASC",null);
            if (cursor != null) {
                cursor.moveToFirst();
                rec.setId(cursor.getString(cursor.getColumnIndex(_ID)));
                rec.setData(cursor.getString(cursor.getColumnIndex(c_data)));
                rec.setSurveyId(cursor.getString(cursor.getColumnIndex(c_surveyId)));
                rec.setUploadStatus(cursor.getString(cursor.getColumnIndex(c_uploadStatus)));
            }
            else rec = null;
        } catch (Exception ex) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return rec;
    }

    public boolean updateResult(ResultRecords.Record record) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(c_data, record.getData());
        values.put(c_uploadStatus, record.getUploadStatus());
        // Writes only the data and upload status, leaving the survey ID as it was, and returns
        // true when a row with that ID changed. For example, a record with ID "5" and status
        // "true" moves row 5 into the uploaded count.
        return db.update(TABLE_NAME, values, _ID + " = ?", new String[]{String.valueOf(record.getId())}) > 0;
    }

    public long insertResult(ResultRecords.Record record) {
        long value = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(c_data, record.getData());
            values.put(c_surveyId, record.getSurveyId());
            values.put(c_uploadStatus, record.getUploadStatus());
            // insert returns the new row ID, or -1 when the insert fails.
            value = db.insert(TABLE_NAME, null, values);
        } catch (Exception ex) {
            value = -1;
        }
        return value;
    }

    public int countUploadedResults(){
        int rowCount = 0;
        Cursor cursor = null;
        try {
            // Counts rows with the cursor's getCount; -1 signals a query failure, which is
            // distinct from a count of zero.
            cursor = getReadableDatabase().query(TABLE_NAME, new String[]{ _ID}, c_uploadStatus + "=?", new String[] {"true"}, null, null, _ID + " ASC");
            rowCount = cursor.getCount();
            cursor.close();
        } catch (Exception ex){
            return -1;
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return rowCount;

    }

    public int countNotUploadedResults(){
        int rowCount = 0;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE_NAME, new String[]{ _ID}, c_uploadStatus + "=?", new String[] {"false"}, null, null, _ID + " ASC");
            rowCount = cursor.getCount();
            cursor.close();
        } catch (Exception ex){
            return -1;
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return rowCount;
    }

    public void closeDatabase() {
        // Closing ends this helper's open connection; the next getReadableDatabase or
        // getWritableDatabase call opens it again.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen()) {
            db.close();
        }
    }
}
