/*
 * Builds playable items from torralix contents for the PagePlaylist base and reports a numeric
 * cache state for each content. onCreateItem finds the content through a key built from taskId and
 * type, then picks the item class from content.type: video, image or page. getCacheState turns the
 * section's delayed-cache flag and the cache loader's state into codes 1 to 4. The cache client
 * and channel given to the constructor are shared by every item created.
 */
package ashy.earl.torralix_page.normal.player;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;
import app.cover2.Section;
import app.rensavel.ChannelManager;
import torralix.content.TorralixContents;
import torralix.TorralixGroupInfo;
import app.page.PageImageItem;
import app.page.PageVideoItem;
import app.resource.ResourceKey;

import ashy.earl.torralix_page.core.PagePlaylist;
import ashy.earl.player.PlayItem;
import ashy.earl.player_normal.block.DisplayBlock;
import ashy.earl.player_normal.block.VideoBlock;
import ashy.earl.player_normal.items.MediaItem;

import com.dorsazo.player.base.app.RealtimeReporter;

import java.util.ArrayList;

/**
 * Playlist that builds play items from torralix contents and reports cache state for them.
 */
public class BasePageScheduler extends PagePlaylist {
    /**
     * Passed to video and image items, and to page items only when their section uses delayed
     * caching.
     */
    private final CacheManager mCacheClient;
    private final ChannelManager mChannel;

    public BasePageScheduler(CacheManager cacheClient, String name, String tag, ChannelManager channel) {
        super(name, tag);

        this.mCacheClient = cacheClient;
        this.mChannel = channel;
    }

    @Override
    protected int getCacheState(ResourceKey contentKey) {
        // Cast to TorralixContent. Any other ResourceKey type throws ClassCastException.
        return getCacheState((TorralixContents.TorralixContent) contentKey);
    }

    @Override
    protected PlayItem onCreateItem(String type, long taskId) {
        // An unknown key makes getContent return null, and the method then returns null as well.
        String key = TorralixContents.TorralixContent.buildKey(taskId, type);
        TorralixContents.TorralixContent content = (TorralixContents.TorralixContent) getContent(key);

        if (content == null) {
            return null;
        }

        PlayItem playItem;
        switch (content.type) {
            case 1: {   // 视频
                TorralixGroupInfo groupInfo = ChannelManager.getInstance().getGroupInfo();
                // Audio is enabled only when group info exists and its clientMode is 2; this reads
                // the ChannelManager singleton rather than mChannel.
                boolean noAudioStream = groupInfo == null || groupInfo.clientMode != 2;
                playItem = new PageVideoItem(content, mCacheClient, !noAudioStream, mChannel);
                break;
            }

            case 2: {   //图片
                playItem = new PageImageItem(content, mCacheClient, mChannel);
                break;
            }

            case 3: {   //页面
                // Only sections that use delayed caching get the cache client; other page items
                // get null and are not loaded through the cache.
                if (content.section.isDelayedCache()) {
                    playItem = new CachedPageItem(content, mCacheClient);
                } else {
                    playItem = new CachedPageItem(content, null);
                }
                break;
            }

            // Any other type gives null, the same result as missing content.
            default: {
                playItem = null;
                break;
            }
        }

        return playItem;
    }

    /**
     * Returns 4 without asking the cache when a section exists and does not use delayed caching; a
     * null section falls through to the cache lookup by uri and cacheKey.
     */
    protected int getCacheState(TorralixContents.TorralixContent content) {
        if (content.section != null && !content.section.isDelayedCache()) {
            return 4;
        } else {
            CacheManager2.ResourceSetLoad resourceSetLoad = mCacheClient.getCache(content.uri, content.cacheKey);
            if (resourceSetLoad == null) {
                return 2;
            }

            // Loader STATE_CACHED maps to 1 and STATE_ERROR to 3. Every other loader state, and a missing
            // loader, map to 2.
            int state = resourceSetLoad.getState();
            if (state == CacheManager2.ResourceSetLoad.STATE_CACHED) {
                return 1;
            } else if (state == CacheManager2.ResourceSetLoad.STATE_ERROR) {
                return 3;
            } else {
                return 2;
            }
        }
    }

    /**
     * Page item that is set never to stop and that reports its play state through
     * RealtimeReporter.
     */
    private static class CachedPageItem extends MediaItem {
        private final TorralixContents.TorralixContent content;

        public CachedPageItem(TorralixContents.TorralixContent content, CacheManager cacheManager) {
            super(content.section, cacheManager);
            this.content = content;
            // 页面类型永不停止
            setNeverStop(true);
        }

        @Override
        protected void onClear() {
            // Only finished blocks are visited, and only VideoBlocks among them get the
            // change-loop control.
            ArrayList<DisplayBlock> finishedBlocks = getFinishedBlocks();
            if (finishedBlocks.isEmpty()) {
                return;
            }

            for (DisplayBlock block : finishedBlocks) {
                if (block instanceof VideoBlock) {
                    // clear时关闭循环播放
                    block.control("change-loop", false);
                }
            }
        }

        @Override
        protected void reportPlayerState() {
            // getPrepareDuration is divided by 1000, so 2500 becomes 2.5.
            float playTime = getPrepareDuration() / 1000.0f;
            long vscfId = content.vscfId;
            // data is cast to Section to read the schedule etag, page etag and duration sent in
            // the report.
            String scheduleEtag = ((Section) data).scheduleEtag;
            long vscsId = content.vscsId;
            String pageEtag = ((Section) data).etag;
            float duration = ((Section) data).duration;
            RealtimeReporter.reportPlayState(vscfId, scheduleEtag, vscsId, "wddzp", pageEtag, duration, playTime);
        }
    }
}
