package app.alrilix;

import android.webkit.ValueCallback;

import org.json.JSONObject;

/**
 * A menu source whose display state is checked by running a script in the web template
 * that requested {@link #url}.
 */
public abstract class CheckSource {
    public String menuName;
    public String url;
    public String initialData;
    /**
     * url is the key CheckManager matches incoming responses against, so each source needs a
     * distinct, non-empty url.
     */
    protected CheckSource(String menuName,String url, String initialData) {
        this.menuName = menuName;
        this.initialData = initialData;
        this.url = url;
    }

    /**
     * The caller puts this object under menuStatus in the checkmenu output as returned, so a null
     * leaves that key out.
     */
    public abstract JSONObject getMenuStatus();
    public abstract ValueCallback getCallback();
    public abstract String getScript();
    public abstract void handleResult(String url, String data);
}
