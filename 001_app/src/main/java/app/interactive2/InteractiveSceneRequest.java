/*
 * Fetches the interactive scene tasks for an assist screen from the "GC" service. The response is
 * decoded through ModelJsonCodecs.parseVersionedTasks. Inside the parser, and so before callApi
 * returns, assignSceneIds walks tasks, then new-action contents, page resources, pages, tiles and
 * finally sections. When DeviceCheck is enabled, it replaces each section with a copy whose id
 * carries the owning tile's screen id as a prefix. A null or empty list at any level skips only
 * that branch.
 */
package app.interactive2;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.DataParser.ArrayDataParser;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.RetryPolicy;

import device.DeviceCheck;
import app.interactive.InteractiveTask;
import torralix.TorralixPlayList.PlayPage;
import torralix.TorralixPlayList.PlayTile;
import torralix.TorralixPlayList.SectionInfo;
import app.recommend2.RecommendTasks;

import org.json.JSONObject;

public class InteractiveSceneRequest extends ApiRequest<RecommendTasks> {
    public InteractiveSceneRequest(long assistId) {
        super("get_interactive_scene_by_assist");
        this.assistId = assistId;
    }

    /**
     * The id is sent to the server as screen_id.
     */
    private long assistId;

    // Prefixes every section id with its tile's screen id so they stay unique.
    private void assignSceneIds(RecommendTasks tasks) {
        if (!DeviceCheck.isEnabled()) {
            return;
        }
        if ((tasks == null || tasks.tasks == null) || tasks.tasks.isEmpty()) {
            return;
        }
        for (InteractiveTask task : tasks.tasks) {
            if (task == null || task.newAction == null || task.newAction.contents == null || task.newAction.contents.isEmpty()) {
                continue;
            }
            for (InteractiveTask.Content content : task.newAction.contents) {
                if (content == null || content.pageResources == null || content.pageResources.isEmpty()) {
                    continue;
                }
                for (InteractiveTask.ResourceIndex index : content.pageResources) {
                    if (index == null || index.pages == null || index.pages.isEmpty()) {
                        continue;
                    }
                    for (PlayPage page : index.pages) {
                        if (page == null || page.tiles == null || page.tiles.isEmpty()) {
                            continue;
                        }
                        for (PlayTile tile : page.tiles) {
                            if (tile == null || tile.sections == null || tile.sections.isEmpty()) {
                                continue;
                            }
                            int size = tile.sections.size();
                            for (int i = 0; i < size; i++) {
                                SectionInfo sectionInfo = tile.sections.get(i);
                                // The offset comes from the tile, not the assist screen. For
                                // example, a tile screenId of 3,000,012 gives 12 × 10,000,000 =
                                // 120,000,000, so section 5 becomes 120,000,005.
                                long offset = (tile.screenId % 1000000L) * 10000000L;
                                // Type and duration are copied unchanged, and the replacement is
                                // stored at the same index, so tile.sections must accept set().
                                SectionInfo newSectionInfo = new SectionInfo(offset + sectionInfo.sectionId, sectionInfo.sectionType, sectionInfo.duration);
                                tile.sections.set(i, newSectionInfo);
                            }
                        }
                    }
                }
            }
        }
    }

    private void checkScenes(RecommendTasks tasks) {
        if (tasks == null || tasks.tasks == null) {
            return;
        }
        int size = tasks.tasks.size();
        for (int i = 0;i < size;i++) {
            InteractiveTask task = tasks.tasks.get(0);
        }
    }

    @Override
    protected RecommendTasks requestApi(NetCore netCore) {
        RecommendTasks tasks = netCore.callApi("GC",
                "/dsadm/api/json",
                "get_interactive_scene_by_assist",
                "{\"screen_id\":" + assistId + "}",
                new ArrayDataParser<RecommendTasks>() {
                    @Override
                    protected RecommendTasks parse(JSONObject jsonObject) {
                        // Ids are rewritten right after decoding, so the returned tasks already
                        // carry the prefixed ids.
                        RecommendTasks tasks = ModelJsonCodecs.parseVersionedTasks(jsonObject);
                        assignSceneIds(tasks);
                        return tasks;
                    }
                }, RetryPolicy.DEFAULT);
        checkScenes(tasks);
        return tasks;
    }
}
