package dbquery;

import org.json.JSONArray;

/**
 * Receives the rows a database query read, as a JSON array of products, or the error that ended
 * it.
 */
public interface DataCallback {
    void onCategoryData(JSONArray data, String category, int page);

    void onPageData(JSONArray data);

    void onError(Exception error);
}
