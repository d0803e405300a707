/*
 * Stand-in for the push SDK's task store (cn.sdk.core.data.TaskDatabase), which no registry serves:
 * the timed tasks of cn.rallalin.store.TaskScheduler in a table of the platform's SQLite.
 */
package cn.sdk.core.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TaskDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "tasks";
    private static final String[] COLUMNS = {"id", "count", "status", "type", "content", "trigger_time", "add_time"};
    private static TaskDatabase instance;

    private SQLiteDatabase db;
    private int openCount;

    private TaskDatabase(Context context) {
        super(context.getApplicationContext(), "sdk_tasks.db", null, 1);
    }

    public static synchronized TaskDatabase getInstance(Context context) {
        if (instance == null) instance = new TaskDatabase(context);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, count INTEGER NOT NULL, status INTEGER NOT NULL,"
                + " type INTEGER NOT NULL, content TEXT, trigger_time INTEGER NOT NULL, add_time INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The row at the cursor's position; null when it cannot be read. */
    public static TaskRecord readRecord(Cursor cursor) {
        try {
            return new TaskRecord(cursor.getLong(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(4),
                    cursor.getLong(5), cursor.getLong(6));
        } catch (RuntimeException e) {
            return null;
        }
    }

    public synchronized TaskRecord findTask(long id, int type) {
        Cursor c = getReadableDatabase().query(TABLE, COLUMNS, "id=? AND type=?",
                new String[]{String.valueOf(id), String.valueOf(type)}, null, null, null);
        try {
            return c.moveToFirst() ? readRecord(c) : null;
        } finally {
            c.close();
        }
    }

    public synchronized long insertTask(long id, int count, int status, int type, String content, long triggerTime, long addTime) {
        return getWritableDatabase().insert(TABLE, null, values(id, count, status, type, content, triggerTime, addTime));
    }

    public synchronized int updateTask(long id, int count, int status, int type, String content, long triggerTime, long addTime) {
        return getWritableDatabase().update(TABLE, values(id, count, status, type, content, triggerTime, addTime),
                "id=?", new String[]{String.valueOf(id)});
    }

    public synchronized int deleteTask(long id) {
        return getWritableDatabase().delete(TABLE, "id=?", new String[]{String.valueOf(id)});
    }

    /** Opens the store for a run of queries; false when it cannot be opened. */
    public synchronized boolean open(boolean readOnly) {
        try {
            db = readOnly ? getReadableDatabase() : getWritableDatabase();
            openCount++;
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Ends a run opened with open(); the last one closes the store. */
    public synchronized void close(boolean readOnly) {
        if (openCount > 0 && --openCount == 0 && db != null) {
            db.close();
            db = null;
        }
    }

    /** Live tasks with the given runs left whose time has come. */
    public synchronized Cursor queryDueTasks(int count, long now) {
        return getReadableDatabase().query(TABLE, COLUMNS, "count=? AND status=0 AND trigger_time<=?",
                new String[]{String.valueOf(count), String.valueOf(now)}, null, null, "trigger_time");
    }

    /** Live tasks still to run whose time comes within the window from now. */
    public synchronized Cursor queryUpcomingTasks(long now, long window) {
        return getReadableDatabase().query(TABLE, COLUMNS, "count>0 AND status=0 AND trigger_time>? AND trigger_time<=?",
                new String[]{String.valueOf(now), String.valueOf(now + window)}, null, null, "trigger_time");
    }

    public synchronized int[] getTaskIds() {
        Cursor c = getReadableDatabase().query(TABLE, new String[]{"id"}, null, null, null, null, null);
        try {
            int[] ids = new int[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) ids[i] = (int) c.getLong(0);
            return ids;
        } finally {
            c.close();
        }
    }

    private static ContentValues values(long id, int count, int status, int type, String content, long triggerTime, long addTime) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("count", count);
        v.put("status", status);
        v.put("type", type);
        v.put("content", content);
        v.put("trigger_time", triggerTime);
        v.put("add_time", addTime);
        return v;
    }
}
