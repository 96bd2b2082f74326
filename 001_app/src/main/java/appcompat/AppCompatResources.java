/*
 * Loads ColorStateLists and Drawables. From API 23 colors come straight from the framework. Below
 * 23 there is a per-Context cache keyed by resource id, and an entry counts only while the
 * Context's Configuration still equals the one stored with it. On a miss the XML is inflated
 * locally, unless the resource is a plain color int, and the result is cached; otherwise
 * ContextCompat handles it. Drawables always go to ResourceManagerInternal.
 */
package appcompat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

public abstract class AppCompatResources {

    /**
     * One TypedValue per thread, reused by isColorResource so no lookup allocates one.
     */
    private static final ThreadLocal tlsTypedValue = new ThreadLocal<>();

    //颜色状态列表的缓存
    private static final WeakHashMap colorStateListCache = new WeakHashMap<>(0);
    /**
     * Guards every read and write of the cache. The WeakHashMap drops a Context's entries once
     * that Context is no longer referenced elsewhere.
     */
    private static final Object cacheLock = new Object();

    /**
     * 加载ColorStateList
     */
    public static ColorStateList loadColorStateList(Context context, int colorId) {
        //API 23及以上直接用原生的加载。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return context.getColorStateList(colorId);

        //下面这段是API 23以下的兼容，自己解析一遍！

        //从全局缓存查询
        ColorStateList cached = getCachedColorStateList(context, colorId);
        if (cached != null)
            return cached;
        //解析一遍……
        ColorStateList inflated = inflateColorStateList(context, colorId);
        // Null here means a plain color or a failed inflation; both fall through to ContextCompat.
        if (inflated != null) {
            //添加到全局缓存，下次直接拿……
            cacheColorStateList(context, colorId, inflated);
            return inflated;
        }
        //兜底咯
        return ContextCompat.getColorStateList(context, colorId);
    }

    /**
     * 加载Drawable
     */
    public static Drawable loadDrawable(Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    private static TypedValue obtainTypedValue() {
        TypedValue tv = (TypedValue) tlsTypedValue.get();
        if (tv == null) {
            tv = new TypedValue();
            tlsTypedValue.set(tv);
        }
        return tv;
    }

    /**
     * 缓存按照当前配置区分，配置变了就丢弃。
     */
    private static ColorStateList getCachedColorStateList(Context context, int resId) {
        synchronized (cacheLock) {//加锁！
            SparseArray entries = (SparseArray) colorStateListCache.get(context);
            if (entries != null && entries.size() > 0) {
                ColorStateListCacheEntry entry = (ColorStateListCacheEntry) entries.get(resId);
                if (entry != null) {
                    // After a configuration change, such as a rotation, the stored Configuration
                    // no longer matches. The entry is removed, so the caller inflates again and
                    // re-caches it.
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        return entry.colorStateList;
                    } else {
                        entries.remove(resId);
                    }
                }
            }
            return null;
        }
    }

    private static void cacheColorStateList(Context context, int resId, ColorStateList csl) {
        synchronized (cacheLock) {//加锁！这个缓存也是一样，堆内内存map。按照当前配置参照！
            SparseArray entries = (SparseArray) colorStateListCache.get(context);
            if (entries == null) {
                entries = new SparseArray();
                colorStateListCache.put(context, entries);
            }
            // append replaces any existing entry for the same id, so a re-inflated list overwrites
            // the stale one.
            entries.append(resId, new ColorStateListCacheEntry(csl, context.getResources().getConfiguration()));
        }
    }

    /**
     * 类似自己读一遍颜色列表的xml，返回ColorStateList
     */
    private static ColorStateList inflateColorStateList(Context context, int resId) {
        // A plain color value returns null, so the caller uses the framework path for it.
        if (isColorResource(context, resId)) return null;
        Resources res = context.getResources();
        XmlResourceParser xmlParser = res.getXml(resId);
        try {
            //从xml文件解析ColorStateList交给ColorStateListInflaterCompat。
            return ColorStateListInflaterCompat.createFromXml(res, xmlParser, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        } finally {
            // Runs on success and on failure, so the parser is always released.
            xmlParser.close();
        }
    }

    // 资源值是否为颜色整数（TypedValue 28..31）
    private static boolean isColorResource(Context context, int resId) {
        Resources res = context.getResources();
        TypedValue tv = obtainTypedValue();
        // resolveRefs is true, so a reference to a color resolves to the color itself and is also
        // treated as a color.
        res.getValue(resId, tv, true);
        return tv.type >= 28 && tv.type <= 31;
    }

    /**
     * 颜色列表缓存，也包含当前配置。
     */
    private static class ColorStateListCacheEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        ColorStateListCacheEntry(ColorStateList colorStateList, Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }
}
