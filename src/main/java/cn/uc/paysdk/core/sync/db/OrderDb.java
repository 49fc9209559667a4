/*
 * Keeps the SDK's orders in a local SQLite table keyed by trade id, with order time, extra text
 * and status, and can push an order's stored status to the server. Each static access opens a
 * fresh helper on the application context taken from PayConfig.context and closes it afterwards,
 * so that context must be set before any call. Writes replace any row with the same trade id. The
 * read and write methods are synchronized on the class, so they run one at a time; syncOrder reads
 * through getStatus and then posts outside that lock.
 */
package cn.uc.paysdk.core.sync.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.uc.paysdk.common.util.DateFormatUtil;
import cn.uc.paysdk.config.PayConfig;
import cn.uc.paysdk.core.order.OrderService;
import cn.uc.paysdk.core.pay.PayRequest;
import cn.uc.paysdk.lib.logger.Logs;

import org.json.JSONObject;

import java.util.Date;

/**
 * The SDK's orders on the device and their states, synced to the server. A null trade id (an
 * order that the server refused) is never stored.
 */
public class OrderDb extends SQLiteOpenHelper {
    private static final String TAG = "OrderDb";
    public static final String STATUS_PENDING = "pending";

    private OrderDb(Context context) {
        // Raising the version calls onUpgrade, which does nothing, so the table would stay as
        // created.
        super(context, "cn_uc_paysdk_orders.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // trade_id is the primary key, so there is one row per order, and the insert in put relies
        // on it for replacement.
        db.execSQL("CREATE TABLE orders (trade_id TEXT PRIMARY KEY, order_time TEXT, extra TEXT, status TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns false for a null trade id, a failed insert or any exception, and true when the row
     * was written; an existing row with the same trade id is replaced whole, status included.
     */
    private static synchronized boolean put(String tradeId, String time, String extra, String status) {
        if (tradeId == null) {
            return false;
        }
        // The application context outlives the Activity stored in PayConfig.context.
        OrderDb helper = new OrderDb(PayConfig.context.getApplicationContext());
        try {
            ContentValues values = new ContentValues();
            values.put("trade_id", tradeId);
            values.put("order_time", time);
            values.put("extra", extra);
            values.put("status", status);
            // insertWithOnConflict returns -1 on failure and the row id otherwise.
            return helper.getWritableDatabase().insertWithOnConflict("orders", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Exception e) {
            Logs.e(TAG, 6040, "insert " + tradeId + " failed: " + e);
            return false;
        } finally {
            helper.close();
        }
    }

    public static void addOrder(String tradeId, String time, String extra) {
        // New orders get an empty status, which replaces a pending status if the trade id was
        // already stored.
        put(tradeId, time, extra, "");
    }

    /**
     * Keeps the request's order, made now by the server, until the game's reply to it is synced.
     */
    public static void addOrder(PayRequest request) {
        // The order time is the current time as DateFormatUtil formats it with an empty pattern,
        // and a null or empty extra is stored as an empty string.
        addOrder(request.getTradeId(), DateFormatUtil.format(new Date(), ""),
                TextUtils.isEmpty(request.getExtraParam()) ? "" : request.getExtraParam());
    }

    /**
     * Keeps a paid channel order whose detail did not validate, to be synced later.
     */
    public static boolean savePending(String tradeId) {
        // Here the time is epoch milliseconds as a string, unlike the formatted time of addOrder.
        return put(tradeId, String.valueOf(System.currentTimeMillis()), "", STATUS_PENDING);
    }

    /**
     * Changes only the status of an existing row: an unknown trade id updates nothing, and
     * database exceptions reach the caller.
     */
    public static synchronized void updateStatus(String tradeId, String status) {
        if (tradeId == null) {
            return;
        }
        OrderDb helper = new OrderDb(PayConfig.context.getApplicationContext());
        try {
            ContentValues values = new ContentValues();
            values.put("status", status);
            helper.getWritableDatabase().update("orders", values, "trade_id = ?", new String[]{tradeId});
        } finally {
            helper.close();
        }
    }

    /**
     * The stored status of the order, or null when it is not stored.
     */
    public static synchronized String getStatus(String tradeId) {
        if (tradeId == null) {
            return null;
        }
        OrderDb helper = new OrderDb(PayConfig.context.getApplicationContext());
        try {
            Cursor cursor = helper.getReadableDatabase().query("orders", new String[]{"status"},
                    "trade_id = ?", new String[]{tradeId}, null, null, null);
            try {
                // Only the first row is read; the primary key allows at most one.
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        } finally {
            helper.close();
        }
    }

    /**
     * Sends the order's stored status to the server.
     */
    public static void syncOrder(String tradeId) {
        // Orders not stored locally are skipped without a request.
        String status = getStatus(tradeId);
        if (status == null) {
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("trade_id", tradeId);
            body.put("status", status);
            // The reply is ignored and the row stays as it is; a failure is only logged.
            OrderService.post("sync", body);
        } catch (Exception e) {
            Logs.e(TAG, 6041, "sync " + tradeId + " failed: " + e);
        }
    }
}
