/*
 * A recommendation resource whose ResourceKey is built from type and id, for example "video" and
 * 12 give "video_12", with the url as the second argument; weight stays mutable.
 */
package app.recommend2;

import app.resource.ResourceKey;

public class RecommendResource extends ResourceKey {
    public final RecommendInfo recommendInfo;
    public float weight;
    public final String type;
    public final String url;
    public final long resourceId;

    public RecommendResource(RecommendInfo info, float weight, String type, String url, long resourceId) {
        super(type + "_" + resourceId,url);
        this.recommendInfo = info;
        this.weight = weight;
        this.type = type;
        this.url = url;
        this.resourceId = resourceId;
    }
}
