/*
 * Keeps a local SQLite store, location.db, with a queue of track JSON in the locations table and
 * serialized geofences in the geofence table. The constructor opens one writable connection and
 * caches it in database, which the other methods share. Most of them check that it is open and
 * otherwise return false, 0 or an empty list. Tracks are keyed by their write time and read back
 * oldest first in batches. Each batch is then either deleted or aged through updateTimeoutCount
 * until dropped. A schema version change drops and rebuilds only the locations table.
 */
package com.tallano.location.toolkit.persistent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tallano.location.toolkit.model.DataBean;
import com.tallano.location.toolkit.model.GeoFence;
import com.tallano.location.toolkit.model.Track;
import com.tallano.location.toolkit.utils.ExceptionHandler;
import com.tallano.location.toolkit.utils.LogUtil;
import com.tallano.location.toolkit.utils.PackageInfoUtil;
import com.tallano.location.toolkit.utils.SerializableUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * 数据库版本
     */
    private static final int VERSION = 4;

    /**
     * Static, so it counts resetDb calls across every instance in the process.
     */
    public static int rebootCount = 0;

    private Context context = null;

    /**
     * Set by openDb, and replaced by the db handed to onUpgrade or onDowngrade.
     */
    private SQLiteDatabase database;

    public SQLiteHelper(Context context) {
        super(context, "location.db", null, VERSION);
        this.context = context;

        // Opening here triggers onCreate, onUpgrade or onDowngrade, so schema changes take effect
        // as soon as the helper is built.
        openDb();
    }

    private void openDb() {
        try {
            if (database == null || !database.isOpen()) {
                database = getWritableDatabase();
                // Caps the file at 10 * 1024 * 1024 = 10485760 bytes; once that is reached,
                // inserts fail and writeToDB reports false.
                database.setMaximumSize(10 * 1024 * 1024);
                // Tables are created on every open, not only in onCreate. Because of "if not
                // exists", repeated calls change nothing, and a dropped locations table comes
                // back.
                createTables(database);
            }
        } catch (Throwable t) {
            LogUtil.e("TAG_SQL", Log.getStackTraceString(t));
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        try {
            if (db != null && db.isOpen()) {
                // timestamp is the primary key, so no two rows share the same millisecond.
                db.execSQL("create table if not exists locations (timestamp INTEGER PRIMARY KEY,location BLOB,sensor BLOB,TYPE TEXT,timeoutcount INTEGER)");
            }
        } catch (Throwable t) {
            ExceptionHandler.writeException2File(t);
        }

        // A separate try, so a failure on locations does not keep the geofence table from being
        // created.
        try {
            if (db != null && db.isOpen()) {
                db.execSQL("create table if not exists geofence (id TEXT PRIMARY KEY,json TEXT)");
            }
        } catch (Throwable t) {
            ExceptionHandler.writeException2File(t);
        }
    }

    @Override
    public void close() {
        super.close();
        // Also closes the cached connection; the isOpen check skips it if super.close already
        // closed it.
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.e("TAG_SQL", "sqlite onDowngrade oldVersion:" + oldVersion + " newVersion:" + newVersion);
        database = db;
        // A downgrade, like an upgrade, discards all queued locations but keeps the geofence
        // table.
        resetDb();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.e("TAG_SQL", "sqlite onUpgrade oldVersion:" + oldVersion + " newVersion:" + newVersion);
        // The first open runs here, from the constructor, before database is set.
        database = db;
        resetDb();
    }

    private void dropLocationsTable(SQLiteDatabase db) {
        try {
            if (db != null && db.isOpen()) {
                // Plain DROP TABLE: if the table is missing, the error goes to the exception file
                // and resetDb still recreates it.
                db.execSQL("DROP TABLE locations");
            }
        } catch (Throwable e) {
            ExceptionHandler.writeException2File(e);
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        try {
            // The first super call below opens the file and runs the open callbacks. It then
            // points SQLite temp files at files/<package id>/databases/main. Any failure here is
            // only written to the exception file before the connection is requested again.
            String packageName = PackageInfoUtil.getPackageId(context);
            String path = context.getFilesDir().getPath() + "/" + packageName
                    + "/databases/main";
            File databasePath = new File(path);
            databasePath.mkdirs();
            if (databasePath.exists()) {
                super.getWritableDatabase().execSQL("PRAGMA temp_store_directory='" + path + "'");
            }
        } catch (Throwable e) {
            ExceptionHandler.writeException2File(e);
        }

        return super.getWritableDatabase();
    }

    /**
     * 把Track对象写入数据库
     *
     * @param track 要写入的track
     */
    public boolean writeToDB(Track track) {

        try {
            if (track == null) {
                return false;
            } else {
                if (database == null || !database.isOpen()) {
                    openDb();
                }
                if (database != null && database.isOpen()) {

                    ContentValues values = new ContentValues();
                    // The write time becomes the key, so a second write in the same millisecond
                    // hits the primary key and returns false; readFromDb orders by this key.
                    values.put("timestamp", System.currentTimeMillis());
                    // The track goes in as JSON text, marked json in TYPE; the sensor column is
                    // left null.
                    values.put("location", track.toJsonString());
                    values.put("TYPE", "json");
                    // New rows start at zero timeouts; updateTimeoutCount raises the count later.
                    values.put("timeoutcount", 0);
                    // insert returns -1 on failure, which becomes false; a thrown error also ends
                    // in false below.
                    return database.insert("locations", "timestamp", values) != -1;

                }
                return false;
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * 读取当前数据库的记录数
     *
     * @return 数据库中的记录数
     */
    public long getRowCount() {
        // Counts rows by querying every row of locations and reading the cursor count; returns 0
        // when the connection is closed or the query or count fails.
        Cursor cursor = null;

        try {
            if (database != null && database.isOpen()) {
                cursor = database.query("locations", new String[]{
                                "timestamp", "location"}, null, null,
                        null, null, null, null);
            }
        } catch (Throwable t) {
        }

        if (cursor != null) {
            long count = 0L;
            try {
                count = cursor.getCount();
            } catch (Throwable t) {
            } finally {
                try {
                    cursor.close();
                } catch (Throwable e) {
                }
            }
            return count;
        } else {
            return 0L;
        }
    }

    /**
     * 从数据库中读取数据
     *
     * @param limit 所需条数
     * @return 返回数据集合
     */
    public List<DataBean> readFromDb(int limit) {

        List<DataBean> beans = new ArrayList<>();
        Cursor cursor = null;

        try {
            if (database != null && database.isOpen()) {
                // Sorted by timestamp ascending and capped at limit. For example, with rows at
                // 100, 200 and 300 ms and limit 2, the beans for 100 and 200 come back. The list
                // is empty when the connection is closed or the query fails.
                cursor = database.query("locations", new String[] {
                                "timestamp", "location", "sensor", "timeoutcount"}, null, null,
                        null, null, "timestamp", String.valueOf(limit));
            }
        } catch (Throwable t) {
        }

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {

                    while (cursor.moveToNext()) {

                        long time = cursor.getLong(cursor.getColumnIndex("timestamp"));
                        String location = cursor.getString(cursor.getColumnIndex("location"));
                        String sensor = cursor.getString(cursor.getColumnIndex("sensor"));
                        int count = cursor.getInt(cursor.getColumnIndex("timeoutcount"));

                        DataBean bean = new DataBean(time, location, sensor, count);

                        beans.add(bean);
                    }
                }
            } catch (Throwable t) {
                // Beans read before the failure are still returned.
                ExceptionHandler.writeException2File(t);
            } finally {
                try {
                    cursor.close();
                } catch (Throwable e) {
                }
            }
        }

        return beans;

    }

    public int deleteTrackFromDb(List<DataBean> beans) {

        // beans must not be null. An empty list returns 0 without touching the database; otherwise
        // each row is removed by its timestamp and the removed count is returned.
        int del = 0;
        if (beans.size() > 0) {
            try {
                database.beginTransaction();
                for (DataBean bean : beans) {

                    del += database.delete("locations", "timestamp =? ", new String[]{
                            String.valueOf(bean.timeStamp)});
                }
                database.setTransactionSuccessful();
            } catch (Throwable t) {
            }
            try {
                // Ending without setTransactionSuccessful rolls back every delete in the batch.
                database.endTransaction();
            } catch (Throwable e) {
            }
        }
        return del;
    }

    /**
     * 删除并重建locations表
     */
    public void resetDb() {
        // Only locations is dropped and rebuilt, so geofences survive a reset.
        rebootCount += 1;
        LogUtil.e("TAG_SQL", "resetDb");
        dropLocationsTable(database);
        createTables(database);
    }

    public void destroy() {
        close();
    }

    public void updateTimeoutCount(List<DataBean> beans) {
        if (beans != null && beans.size() > 0) {
            try {
                // All updates and deletes commit together; if any step throws, none of them is
                // kept.
                database.beginTransaction();
                for (DataBean bean : beans) {
                    // Each call adds one timeout. A row read at count 3 reaches 4 and is deleted,
                    // while count 0 becomes 1. So a row survives three calls and is removed on the
                    // fourth.
                    if (bean.count + 1 >= 4) {
                        database.delete("locations", "timestamp =? ", new String[]{String.valueOf(bean.timeStamp)});
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("timeoutcount", bean.count + 1);
                        database.update("locations", values, "timestamp =? ", new String[]{String.valueOf(bean.timeStamp)});
                    }
                }

                database.setTransactionSuccessful();
            } catch (Throwable t) {
            }
            try {
                database.endTransaction();
            } catch (Throwable e) {
            }
        }

    }

    public boolean addGeoFence(GeoFence fence) {
        // The fence is stored as serialized bytes in the json column, declared TEXT;
        // getAllGeoFence reads it back as a blob.
        byte[] b = SerializableUtils.toSerializable(fence);

        if (b == null || b.length <= 0) {
            return false;
        }

        if (database == null || !database.isOpen()) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("id", fence.id);
        values.put("json", b);
        // id is the primary key, so a fence with an existing id is not replaced: the insert fails
        // and false is returned.
        if (database.insert("geofence", null, values) != -1) {
            LogUtil.e("TAG_SQL", "生成geofence成功");
        } else {
            LogUtil.e("TAG_SQL", "生成geofence失败");
            return false;
        }
        return true;
    }

    public boolean deleteGeoFence(String id) {
        if (database != null && database.isOpen()) {
            // Returns true whenever the connection is open, whether or not a fence with that id
            // existed.
            database.delete("geofence", "id=?", new String[]{id});
            LogUtil.e("TAG_SQL", "删除fence成功");
            return true;
        }
        return false;
    }

    public boolean deleteAllGeoFence() {
        if (database != null && database.isOpen()) {
            database.delete("geofence", null, null);
            return true;
        }
        return false;
    }

    public long getGeoFenceCount() {
        Cursor cursor = null;

        try {
            if (database != null && database.isOpen()) {
                // Returns 0 when the connection is closed or the query or count fails.
                cursor = database.query("geofence", new String[]{"id"}, null, null,
                        null, null, null, null);
            }
        } catch (Throwable t) {
        }

        if (cursor != null) {
            long count = 0L;
            try {
                count = cursor.getCount();
            } catch (Throwable t) {
            } finally {
                try {
                    cursor.close();
                } catch (Throwable ignored) {
                }
            }
            return count;
        } else {
            return 0L;
        }
    }

    public List<GeoFence> getAllGeoFence() {
        List<GeoFence> fences = new ArrayList<>();
        Cursor cursor = null;

        try {
            if (database != null && database.isOpen()) {
                // At most 100 fences are read, in the table's default order; rows that do not
                // deserialize are skipped.
                cursor = database.query("geofence", new String[]{"json"}, null, null,
                        null, null, null, String.valueOf(100));
            }
        } catch (Throwable t) {
            LogUtil.e("TAG_SQL", Log.getStackTraceString(t));
        }

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // Index 0 is json, the only column requested.
                        byte[] b = cursor.getBlob(0);
                        GeoFence fence = SerializableUtils.getFromSerializableBytes(b, GeoFence.class);
                        if (fence != null) {
                            fences.add(fence);
                        }
                    }
                }
            } catch (Throwable t) {
                ExceptionHandler.writeException2File(t);
            } finally {
                try {
                    cursor.close();
                } catch (Throwable ignored) {
                }
            }
        }

        return fences;
    }
}
