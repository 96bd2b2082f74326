/*
 * Shows a CoverProduct view for one RecommendResource as a play item and ends playback after the
 * resource's weight in seconds. doPrepare adds a private container beneath the host's existing
 * views and creates the cover only while the item is PREPARING; any cover event reports the item
 * as prepared. updateProductData pushes newer recommendation data to the cover when the user token
 * or sex differs from lastProductData, and it queues that data. doStop applies the newest queued
 * entry and reports the play end again. doRelease frees the cover, removes the container and
 * empties the queue.
 */
package app.recommend.task;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.core.Logger2;
import app.recommend2.RecommendInfo;
import app.recommend2.RecommendResource;

import com.dalmetec.interaction.ui.CoverProduct;

import ashy.earl.player.PlayItem;

import java.util.ArrayList;
import java.util.List;

public class ProductItem extends PlayItem {

    private Context context;
    private FrameLayout rootLayout;
    private FrameLayout container;
    private CoverProduct coverProduct;
    private List productList = new ArrayList();
    /**
     * Starts as the user from the construction data and changes only in doStop, so
     * updateProductData keeps comparing against it until a stop.
     */
    private RecommendInfo.UserInfo2 lastProductData;

    public ProductItem(RecommendResource data) {
        super("ProductItem",data);
        lastProductData = data.recommendInfo.user;
    }

    private CoverProduct.CoverEventListener loadStateListener = new CoverProduct.CoverEventListener() {
        @Override
        public void onEvent(int eventCode) {
            // Any event code counts as loaded; the item is reported prepared with 0.
            Logger2.errorFormat("recommend", "%s~ onLoadState...", "ProductItem");
            reportPrepared(0);
        }
    };

    @Override
    protected void doPrepare(FrameLayout container) {
        rootLayout = container;
        context = rootLayout.getContext();
        this.container = new FrameLayout(context);
        // Index 0 places the container below any views already in rootLayout.
        rootLayout.addView(this.container,0);
        addCoverView(this.container);
    }

    private void addCoverView(FrameLayout container) {
        // Outside PREPARING no cover is created, so loadStateListener never fires and this class
        // makes no reportPrepared call.
        if (getState() == PREPARING && context != null) {
            coverProduct = new CoverProduct(context, ((RecommendResource) getData()).recommendInfo, loadStateListener);
            container.addView(coverProduct, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    protected void doRelease() {
        // 1. 释放 CoverProduct 资源
        if (coverProduct != null) {
            coverProduct.release();
            coverProduct = null;
        }

        // 2. 拆除容器
        if (container != null) {
            container.removeAllViews();
            rootLayout.removeView(container);
            container = null;
        }
        productList.clear();
    }

    @Override
    protected void doStart() {
        // weight is in seconds. A weight of 2.5 gives 2500 ms; with a cover, the next item may
        // start preparing at 1250 ms.
        long timeout = (long) (((RecommendResource)getData()).weight * 1000.0F);
        reportReadyPrepareOther(coverProduct != null ? timeout / 2 : timeout);
        reportPlayEnd(timeout);
    }

    @Override
    protected void doStop() {
        // Acts only when updates were queued. It applies the newest one, treats its user as the
        // new baseline and reports the end again after the full weight. The queue is emptied only
        // in doRelease.
        if (productList.size() > 0){
            RecommendInfo data = (RecommendInfo) productList.get(productList.size()-1);
            lastProductData = data.user;
            if (coverProduct != null) {
                coverProduct.setProductData(data);
            }
            long timeout  = (long) (((RecommendResource)getData()).weight * 1000.0F);
            reportPlayEnd(timeout);
        }
    }

    @Override
    public View getView2() {
        return container;
    }

    public void setFaceNum(int num) {
        if (coverProduct != null) {
            coverProduct.setFaceNumChange(num);
        }
    }

    public void updateProductData(RecommendResource data){
        if (lastProductData != null){
            // The token is compared first. An empty baseline token, or a matching one, falls
            // through to the sex check. For example, baseline token a with new token b updates;
            // the same token with a different sex also updates.
            if (!TextUtils.isEmpty(lastProductData.userToken) && !lastProductData.userToken.equals(data.recommendInfo.user.userToken)) {
                if (coverProduct != null){
                    coverProduct.setProductData(data.recommendInfo);
                }
                productList.add(data.recommendInfo);
            }else if (!TextUtils.isEmpty(lastProductData.sex) && !lastProductData.sex.equals(data.recommendInfo.user.sex)){
                if (coverProduct != null){
                    coverProduct.setProductData(data.recommendInfo);
                }
                productList.add(data.recommendInfo);
            }
        }
    }
}
