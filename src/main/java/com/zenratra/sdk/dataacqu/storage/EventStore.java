/*
 * Persists event and user-property records as JSON text in a local SQLite database with a user
 * table and an event table, and hands them out for upload. saveData appends rows, while readEvents
 * reads rows in id order and then deletes every row up to the last one read, so each read consumes
 * data. buildReportJson drains the user table through getUserData, which merges records sharing an
 * app id and data type, then reads one batch of events and encodes both into one string.
 * getInstance holds the shared instance, whose constructor copies rows from two legacy database
 * files, when present, and deletes those files.
 */
package com.zenratra.sdk.dataacqu.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.zenratra.sdk.dataacqu.DataConfig;
import com.zenratra.sdk.dataacqu.core.DataEncoder;
import com.zenratra.sdk.dataacqu.core.SessionManager;
import com.zenratra.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventStore {
    private static EventStore instance;
    private EventDbHelper dbHelper;

    EventStore(Context context) {
        // The new helper must exist before migration because migrateLegacyDb inserts into it; the
        // legacy user table feeds the user table and the legacy event table feeds the event table.
        dbHelper = new EventDbHelper(context, "easpro_data");
        // 迁移旧库数据
        migrateLegacyDb(context, "easpro_user_android", "easpro_user_android", "user");
        migrateLegacyDb(context, "easpro_android.db", "easpro_android", "event");
    }

    // 单例
    public static EventStore getInstance(Context context) {
        // Lazily creates the single instance; a context passed on later calls is ignored.
        if (instance == null) {
            instance = new EventStore(context);
        }
        return instance;
    }

    // 判断是否是数字
    private boolean isNumeric(String str) {
        // Normalises through BigDecimal before matching. "12.50" stays "12.50" and passes, "abc"
        // throws and fails, and "1e3" becomes "1E+3", which the pattern rejects.
        Pattern pattern = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");
        String number = null;
        try {
            number = new BigDecimal(str).toString();
        } catch (Exception e) {
            return false;
        }
        Matcher isNum = pattern.matcher(number);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    // 合并数据
    private JSONObject mergeProps(String eventType, JSONObject oldJo, JSONObject newJo) {
        // oldJo is the record accumulated so far and newJo the later one. The result is newJo with
        // its props replaced by the merged map, so every other field comes from the newer record.
        JSONObject oldPropsJo = oldJo.optJSONObject("props");
        JSONObject newPropsJo = newJo.optJSONObject("props");
        if (oldPropsJo == null) {
            oldPropsJo = new JSONObject();
        }
        if (newPropsJo == null) {
            newPropsJo = new JSONObject();
        }
        Iterator<String> iter = newPropsJo.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                Object obj = newPropsJo.opt(key);
                // user_setonce keeps values already present, user_set overwrites, and user_add
                // sums numeric values. Any other type adds nothing, leaving the older props
                // unchanged.
                if("user_setonce".equals(eventType)){
                    if(oldPropsJo.has(key)){
                        continue;
                    }
                    oldPropsJo.put(key, obj);
                }else if("user_set".equals(eventType)){
                    oldPropsJo.put(key, obj);
                }else if("user_add".equals(eventType) && isNumeric(obj.toString())){
                    if(oldPropsJo.has(key)){
                        String sumValue = String.valueOf(oldPropsJo.get(key));
                        DecimalFormat df = new DecimalFormat(".00");
                        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                        symbols.setDecimalSeparator('.');
                        df.setDecimalFormatSymbols(symbols);
                        sumValue = df.format(Float.valueOf(sumValue) + Float.valueOf(obj.toString()))  ;
                        oldPropsJo.put(key, sumValue);
                    }else{
                        oldPropsJo.put(key, obj);
                    }

                }

            } catch (JSONException e) {
            }
        }
        try {
            newJo.put("props", oldPropsJo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newJo;
    }


    // 迁移旧库数据
    private void migrateLegacyDb(Context c, String name, String table, String tableName) {
        try {
            // Runs only when the legacy file exists. Each legacy row's stored text becomes one
            // __data row in tableName, and a row that fails to insert is logged and skipped. The
            // file is deleted after the loop either way.
            File f = c.getDatabasePath(name);
            if (f.exists()) {
                // 读取旧库旧表的数据并保存到新库
                LegacyDbReader helper = new LegacyDbReader(c, name, table);
                JSONArray data = helper.readAll();
                for (int i = 0; i < data.length(); i++) {
                    try {
                        JSONObject jo = data.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("__data", jo.optString("__data"));
                        dbHelper.getWritableDatabase().insert(tableName, null, values);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 删除老数据
                f.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 读取事件
    public JSONArray readEvents(String tableName, int limit) {
        JSONArray events = new JSONArray();
        Cursor cursor = null;
        String id = null;
        String limitValue = "";
        // A limit of -1 means no LIMIT clause, so the whole table is read.
        if (limit != -1) {
            limitValue = " LIMIT " + limit;
        }
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM " + tableName + " ORDER BY __id ASC " + limitValue, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Only the last row's __id is kept; it becomes the upper bound for the delete
                    // in finally.
                    if (cursor.isLast()) {
                        id = cursor.getString(cursor.getColumnIndex("__id"));
                    }
                    String data = cursor.getString(cursor.getColumnIndex("__data"));
                    JSONObject jo = null;
                    try {
                        jo = new JSONObject(data);
                        int __data_status = jo.optInt("__data_status");
                        // Status 1 with a synced session clock marks a record whose time is
                        // rebuilt from elapsed realtime. With el 10000, now 70000 and synced time
                        // 5000000, cz is 60000, si is 4940000 ms, __event_time is 4940 s, and the
                        // status becomes 3.
                        if (1 == __data_status && SessionManager.getInstance().timeSynced) {
                            long el = jo.optLong("elapsed_real_time");
                            long now = SystemClock.elapsedRealtime();
                            if (el > 0 && el < now) {
                                long cz = SystemClock.elapsedRealtime() - el;
                                long si = SessionManager.getInstance().currentTimeMillis() - cz;
                                jo.put("__event_time", (si / 1000));
                                jo.put("__event_ms", si);
                                jo.put("__data_status", 3);
                            }
                        }
                        // elapsed_real_time is stripped from every parsed record, adjusted or not,
                        // before output.
                        jo.remove("elapsed_real_time");
                    } catch (JSONException e) {
                        Logger.error("parse json error:" + e.getMessage());
                    }
                    if (jo != null) {
                        events.put(jo);
                    }
                }
            }
        } catch (SQLiteException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // 移除导出的数据
            if (id != null) {
                try {
                    dbHelper.getWritableDatabase().delete(tableName, "__id" + " <= " + id, null);
                } catch (SQLiteException e) {
                    Logger.error("cleanData error:" + e.getMessage());
                }
            }
        }
        return events;
    }

    // 事件条目
    public int getEventCount() {
        Cursor cursor = null;
        // Returns -1 when the count query fails; only the event table is counted.
        int result = -1;
        try {
            cursor = dbHelper.getWritableDatabase().rawQuery("SELECT COUNT(*) FROM " + "event", null);
            cursor.moveToFirst();
            result = cursor.getInt(0);
        } catch (Exception e) {
            Logger.error("getEventCount error:" + e.getMessage());
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {

            }
        }
        return result;
    }

    // 构造编码后的数据
    public String buildReportJson() {
        // Users are read before events, and both reads delete what they return, so calling this
        // consumes stored data even if the result is never sent.
        JSONArray users = getUserData();
        JSONArray events = readEvents("event", DataConfig.eventBatchSize);
        JSONObject jo = new JSONObject();
        // Returns null only when both lists are empty; otherwise they go under the keys "u" and
        // "e".
        if ((users == null || users.length() == 0) && (events == null || events.length() == 0)) {
            return null;
        }
        try {
            jo.putOpt("u", users);
            jo.putOpt("e", events);
        } catch (JSONException e) {
            Logger.error("put error:" + e.getMessage());
        }
        String ret = jo.toString();
        Logger.debug("get data:" + ret);
        try {
            // If encoding throws IOException, the unencoded JSON text is returned instead.
            ret = DataEncoder.encode(ret);
        } catch (IOException e) {
            Logger.error("encode error:" + e.getMessage());
        }
        return ret;
    }

    // 获取用户表数据
    public JSONArray getUserData() {
        JSONArray rawData = readEvents("user", -1);
        Map<String, JSONObject> map = new HashMap<String, JSONObject>();
        for (int i = 0; i < rawData.length(); i++) {
            JSONObject jo = rawData.optJSONObject(i);
            String appid = jo.optString("__appid");
            String dataType = jo.optString("__data_type");
            // Records are grouped by app id plus data type, e.g. "a1" and "user_set" give the key
            // "a1user_set". Reading in id order merges each later record onto the earlier ones.
            String key = appid + dataType;
            if (map.containsKey(key)) {
                jo = mergeProps(dataType, map.get(key), jo);
            }
            map.put(key, jo);
        }
        // The result holds one record per key, in HashMap order rather than insertion order.
        JSONArray users = new JSONArray(map.values());
        return users;
    }

    // 保存数据
    public void saveData(String table, JSONObject jo) {
        try {
            SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
            // Each call appends one row holding the whole object as text; on failure the error is
            // logged and the record is not saved.
            String data = jo.toString();
            ContentValues values = new ContentValues();
            values.put("__data", data);
            writableDatabase.insert(table, null, values);
            Logger.debug("save data:" + table + ":" + jo);
        } catch (Exception e) {
            Logger.error("saveData error:" + e.getMessage());
        }
    }

    // 事件数据库
    private static class EventDbHelper extends SQLiteOpenHelper {
        private final File dbFile;

        public EventDbHelper(Context context, String name) {
            super(context, name, null, 1);
            dbFile = context.getDatabasePath(name);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both tables share one schema: an autoincrement __id that orders reads and bounds
            // deletes, and a __data text column.
            db.execSQL("CREATE TABLE user (__id INTEGER PRIMARY KEY AUTOINCREMENT,__data TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE event (__id INTEGER PRIMARY KEY AUTOINCREMENT,__data TEXT NOT NULL DEFAULT '')");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops both tables and recreates them empty, so stored rows are
            // lost.
            db.execSQL("DROP TABLE IF EXISTS user");
            db.execSQL("CREATE TABLE user (__id INTEGER PRIMARY KEY AUTOINCREMENT,__data TEXT NOT NULL DEFAULT '')");
            db.execSQL("DROP TABLE IF EXISTS event");
            db.execSQL("CREATE TABLE event (__id INTEGER PRIMARY KEY AUTOINCREMENT,__data TEXT NOT NULL DEFAULT '')");
        }
    }

    // 读取旧库数据
    private class LegacyDbReader extends SQLiteOpenHelper {
        private final String table;

        LegacyDbReader(Context context, String name, String table) {
            // Opened at version 3 with empty onCreate and onUpgrade, so it only reads existing
            // tables and makes no schema changes.
            super(context, name, null, 3);
            this.table = table;
        }

        JSONArray readAll() {
            Cursor cursor = null;
            JSONArray arr = new JSONArray();
            try {
                // Reads the legacy event_values column in id order and wraps each value as
                // {"__data": value}. An error stops the read and returns what was collected so
                // far, and the helper is closed afterwards.
                cursor = getReadableDatabase().rawQuery("SELECT * FROM " + table + " ORDER BY id ASC", null);
                while (cursor.moveToNext()) {
                    String data = cursor.getString(cursor.getColumnIndex("event_values"));
                    JSONObject jo = new JSONObject();
                    jo.put("__data", data);
                    arr.put(jo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                close();
            }
            return arr;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
