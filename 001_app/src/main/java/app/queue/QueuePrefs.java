/*
 * Static accessors over one private SharedPreferences file, "QiXinTian_CallNum". It holds the
 * appid, appkey, shop_id and cashier_id that RegisterTask writes and that LoginTask and init read,
 * plus the bridge and report urls, which have built-in defaults.
 */
package app.queue;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class QueuePrefs {
    public QueuePrefs() {
    }

    public static String getAppId(final Context ctx, final String defValue) {
        SharedPreferences pres = ctx.getSharedPreferences("QiXinTian_CallNum", 0);
        // When the key is absent, defValue is stored but null is returned this time; the next call
        // returns the stored value.
        if (!pres.contains("appid")) {
            pres.edit().putString("appid", defValue).apply();
            return null;
        }
        return pres.getString("appid", "");
    }

    public static void setAppId(final Context ctx, final String appId) {
        ctx.getSharedPreferences("QiXinTian_CallNum", 0).edit().putString("appid", appId).apply();
    }

    /**
     * For example, getShopId(ctx, 7) on an empty file returns 0 and stores 7; a second call
     * returns 7. QueueManager passes 0, so both calls give 0.
     */
    public static long getShopId(final Context ctx, final long defValue) {
        SharedPreferences pres = ctx.getSharedPreferences("QiXinTian_CallNum", 0);
        if (!pres.contains("shop_id")) {
            pres.edit().putLong("shop_id", defValue).apply();
            return 0L;
        }
        return pres.getLong("shop_id", 0L);
    }

    public static void setShopId(final Context ctx, final long f_shop_id) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        ctx.getSharedPreferences("QiXinTian_CallNum", 0).edit().putLong("shop_id", f_shop_id).apply();
    }

    public static long getCashierId(final Context ctx, final long defValue) {
        SharedPreferences pres = ctx.getSharedPreferences("QiXinTian_CallNum", 0);
        if (!pres.contains("cashier_id")) {
            pres.edit().putLong("cashier_id", defValue).apply();
            return 0L;
        }
        return pres.getLong("cashier_id", 0L);
    }

    public static void setCashierId(final Context ctx,final long f_cashier_id) {
        ctx.getSharedPreferences("QiXinTian_CallNum", 0).edit().putLong("cashier_id", f_cashier_id).apply();
    }

    public static String getAppKey(final Context ctx, final  String defValue) {
        SharedPreferences pres = ctx.getSharedPreferences("QiXinTian_CallNum", 0);
        if (!pres.contains("appkey")) {
            pres.edit().putString("appkey", defValue).apply();
            return null;
        }
        return pres.getString("appkey", "");
    }

    public static void setAppKey(final Context ctx,final String f_appkey ) {
        ctx.getSharedPreferences("QiXinTian_CallNum", 0).edit().putString("appkey", f_appkey).apply();
    }

    /**
     * The queue bridge (its sockets' base url) and the report api, read from the same file so
     * that another host can be set in their place.
     */
    public static String getBridgeUrl(final Context ctx) {
        // The base for both sockets; QueueManager appends "/api/register" and the query string.
        return ctx.getSharedPreferences("QiXinTian_CallNum", 0).getString("bridge_url", "wss://orderqueuebridge.acewill.net");
    }

    public static String getReportUrl(final Context ctx) {
        // The POST target used by QueueReportTask.
        return ctx.getSharedPreferences("QiXinTian_CallNum", 0).getString("report_url", "https://api.acewill.net/queue/showqueuereport");
    }
}
