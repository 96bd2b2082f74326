/*
 * Stores and reads two strings in the private normal_live_name SharedPreferences file: the live
 * config under live_config, and a second value under the key getSingle_screen_tai_qiu returns.
 * Writes use apply, so they finish asynchronously, and reads return an empty string when nothing
 * is stored.
 */
package ashy.earl.demo.kfclive;

import android.content.Context;

import com.dorsazo.player.base.app.AppContext;

public class SpUtils {

    private static final String SHARD_NAME_KEY    ="normal_live_name";
    private static final String TOKEN_KEY         ="live_config";

    public static void saveLiveConfig(String config) {
        AppContext.get().getSharedPreferences(SHARD_NAME_KEY, Context.MODE_PRIVATE).edit().putString(TOKEN_KEY,config).apply();
    }

    public static String getLiveConfig() {
        return AppContext.get().getSharedPreferences(SHARD_NAME_KEY, Context.MODE_PRIVATE).getString(TOKEN_KEY,"");
    }

    private static String getSingle_screen_tai_qiu() {
        return "single_screen_tai_qiu";
    }

    public static void saveSingleScreenTaiQiu(String config) {
        AppContext.get().getSharedPreferences(SHARD_NAME_KEY, Context.MODE_PRIVATE).edit().putString(getSingle_screen_tai_qiu(),config).apply();
    }

    public static String getSingleScreenTaiQiu() {
        return AppContext.get().getSharedPreferences(SHARD_NAME_KEY, Context.MODE_PRIVATE).getString(getSingle_screen_tai_qiu(),"");
    }

}
