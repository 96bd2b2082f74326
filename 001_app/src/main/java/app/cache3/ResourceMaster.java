/*
 * Schedules resource loads among clients: each client reports the cache entries it holds, asks for
 * resources and reports when a load ends, and the master answers each request with a load-state
 * message that says to fetch from the network, fetch from a named peer, wait, or that the
 * requester already holds it. Remote clients connect over accepted sockets, while the local
 * client, named by the interface's IPv4 address, goes through sendMessage and the StateListener.
 * Setup, teardown and local messages run on a "schedule" executor, and local replies go back to
 * the executor captured at construction. ScheduleCore keeps the bookkeeping: at most two network
 * loads at once and one peer load per owner.
 */
package app.cache3;

import wire.Packets;
import app.task.AsyncCallback;
import app.task.AsyncMethod;
import app.task.ActionKey;
import app.task.ScheduledTask;
import app.task.DataEventArgs;
import app.task.EmptyEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.EventUtils;
import app.task.ReceiveEvent;
import app.task.ReceiveEventArgs;
import app.download.TaskFactory;
import app.core.Logger2;
import app.monitor.CommonUtils;
import collection.LongSparseMap;
import com.dorsazo.player.base.app.AppFlags;
import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import android.text.TextUtils;
import android.util.Log;

import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ResourceMaster {

    /**
     * Maps the master's state codes to log names; 1 is the stopped state the instance starts in, 2
     * is set by setup, 3 follows once the accepter is listening and the local handle exists, and
     * any other code prints as "unknow-" plus the number.
     */
    public static String stateName(int sta) {
        switch (sta) {
            case 1:
                return "stop";
            case 2:
                return "starting";
            case 3:
                return "started";
            case 4:
                return "wait-network";
            default:
                return "unknow-" + sta;
        }
    }

    /**
     * One client's request for a resource URL as it sits in the network-loading map or in one of
     * the wait lists; the same object moves between these structures as it is rescheduled.
     */
    private static class ResourceRequest {
        public final ClientHandle client;
        public final String resource;
        /**
         * Tag list sent with the request (the message's uris); ClientState.findMatch accepts an
         * owner entry only when it shares at least one of these tags.
         */
        public final List waiters;

        String describe() {
            return client.id + " - " + CommonUtils.lastChars(resource) + " - " + waiters;
        }

        private ResourceRequest(ClientHandle client, String resource, List waiters) {
            this.client = client;
            this.resource = resource;
            this.waiters = waiters;
        }
    }

    /**
     * Master-side record for one client, keyed by id in clientHandles; the local client's handle
     * has a null connection, which is how sendToClient and releaseAll tell it apart from socket
     * clients.
     */
    private static class ClientHandle {
        public final Packets connection;
        public final String id;
        /**
         * Set from the screenId in the client's registration message; together with id it decides
         * identity in isSameClient, so two handles with one id but different screenIds count as
         * different clients.
         */
        public long version;
        // 长连接建立后必须最短时间内完成注册消息收发
        public Task timeoutTask;

        /**
         * Identity used throughout scheduling: equal non-null ids and equal versions; a handle
         * with a null id never matches, not even itself.
         */
        public boolean isSameClient(ClientHandle other) {
            return other != null && id != null && id.equals(other.id) && version == other.version;
        }

        private ClientHandle(Packets connection, String id) {
            this.connection = connection;
            this.id = id;
        }
    }

    /**
     * A load in progress where client fetches request from owner's cache; it is stored twice, in
     * ScheduleCore.pendingByRes under the entry name and in the owner's ClientState.pendingList,
     * and both copies have to be removed together.
     */
    private static class PendingLoad {
        public final CacheEntry request;
        /**
         * The requester that is fetching from the owner.
         */
        public final ClientHandle client;
        /**
         * The client serving the entry; takePendingLoad looks its ClientState up again by this
         * handle's id.
         */
        public final ClientHandle owner;
        public final List waitList;

        public String describe() {
            return client.id + " - " + CommonUtils.lastChars(request.name) + " - " + waitList;
        }

        private PendingLoad(CacheEntry request, ClientHandle client, ClientHandle owner, List waitList) {
            this.request = request;
            this.client = client;
            this.owner = owner;
            this.waitList = waitList;
        }
    }

    /**
     * Scheduler's view of one registered client: the cache entries it has announced, indexed by id
     * and by name, and the peer loads it currently serves as owner.
     */
    private static class ClientState {
        public final ClientHandle client;
        public final String name;

        /**
         * Announced entries keyed by entry id; takeCacheDelta turns its contents into a removal
         * delta.
         */
        private LongSparseMap resourceMap = new LongSparseMap();
        /**
         * Name-to-entries index over the same announced entries, not over pending loads; findMatch
         * searches only here, and within one name an entry with an equal id replaces the older
         * one.
         */
        private HashMap pendingByRes = new HashMap();
        /**
         * PendingLoads this client serves as owner; its size is the load count that findBestMatch
         * compares, and dispatchLocal treats a count of one as busy.
         */
        private List pendingList = new ArrayList();

        void addPending(PendingLoad item) {
            pendingList.add(item);
        }

        /**
         * Returns the first entry under name whose tags contain any requested tag, with entries as
         * the outer loop and request tags as the inner one; an empty name, a null or empty tag
         * list, or an untagged entry never matches. Example: entries [e1 tags {a}, e2 tags {b, c}]
         * with request tags [c, a] return e1, since e1 is tested against both tags before e2 is
         * reached.
         */
        CacheEntry findMatch(String name, List tags) {
            if (TextUtils.isEmpty(name) || tags == null || tags.isEmpty()) {
                return null;
            }
            List list = (List) pendingByRes.get(name);
            if (list == null || list.isEmpty()) {
                return null;
            }
            for (int i = 0, len = list.size(); i < len; i++) {
                CacheEntry res = (CacheEntry) list.get(i);
                if (res.tags == null || res.tags.isEmpty()) {
                    continue;
                }
                for (int j = 0, len2 = tags.size(); j < len2; j++) {
                    String tag = (String) tags.get(j);
                    if (res.tags.contains(tag)) {
                        return res;
                    }
                }
            }
            return null;
        }

        /**
         * Builds a delta listing every announced entry as "updated", the form applyChange and
         * onCacheChange treat as removal, then empties both indexes so this client can no longer
         * match; returns null when nothing was announced.
         */
        CacheHelper.CacheChange takeCacheDelta() {
            if (resourceMap.size() == 0) {
                return null;
            }
            CacheHelper.CacheChange cacheChange = new CacheHelper.CacheChange();
            for (int i = 0, len = resourceMap.size(); i < len; i++) {
                cacheChange.addUpdated((CacheEntry) resourceMap.valueAt(i));
            }
            resourceMap.clear();
            pendingByRes.clear();
            return cacheChange;
        }

        int pendingCount() {
            return pendingList.size();
        }

        /**
         * True when this owner already serves the given requester for that name, which keeps
         * dispatchLocal from adding a second PendingLoad; a null client or empty name gives false.
         */
        boolean hasPendingFor(ClientHandle client, String name) {
            if (client == null || TextUtils.isEmpty(name)) {
                return false;
            }
            for (int i = 0, len2 = pendingList.size(); i < len2; i++) {
                PendingLoad pl = (PendingLoad) pendingList.get(i);
                if (pl.client.isSameClient(client) && name.equals(pl.request.name)) {
                    return true;
                }
            }
            return false;
        }

        void removePending(PendingLoad pl) {
            pendingList.remove(pl);
        }

        /**
         * Drops every load this owner serves for the given requester and reports whether any went,
         * so the caller can hand the freed slot to a local waiter.
         */
        boolean removeForClient(ClientHandle client) {
            boolean removed = false;
            for (int i = 0, len2 = pendingList.size(); i < len2 && i >= 0; i++) {
                PendingLoad pl = (PendingLoad) pendingList.get(i);
                if (pl.client.isSameClient(client)) {
                    removed = true;
                    // Removing index i shifts the next element into i, so i and the bound step
                    // back to re-examine it; with [A, A, B] and client A, both A entries go and
                    // the loop ends after B.
                    pendingList.remove(i);
                    i--;
                    len2--;
                }
            }
            return removed;
        }

        /**
         * Applies a client's delta to both indexes: added entries are inserted, replacing one with
         * the same id under that name, while updated entries are taken out of both, so "updated"
         * here means "no longer available from this client". A null delta or null list is skipped.
         */
        void applyChange(CacheHelper.CacheChange change) {
            if (change == null) {
                return;
            }
            if (change.added != null) {
                for (CacheEntry res : change.added) {
                    resourceMap.put(res.id, res);
                    List retList = (List) pendingByRes.get(res.name);
                    if (retList == null) {
                        retList = new ArrayList(3);
                        pendingByRes.put(res.name, retList);
                        retList.add(res);
                    } else {
                        // Linear search for an entry with the same id already listed under this
                        // name, so a re-announced entry replaces its older copy rather than
                        // appearing twice.
                        int foundIndex = -1;
                        for (int i = 0, len = retList.size(); i < len; i++) {
                            if (res.id == ((CacheEntry) retList.get(i)).id) {
                                foundIndex = i;
                                break;
                            }
                        }
                        if (foundIndex >= 0) {
                            retList.set(foundIndex, res);
                        } else {
                            retList.add(res);
                        }
                    }
                }
            }
            // An updated entry whose name has no list was never indexed by name and is skipped
            // once its id leaves resourceMap.
            if (change.updated != null) {
                for (CacheEntry res : change.updated) {
                    resourceMap.remove(res.id);
                    List list = (List) pendingByRes.get(res.name);
                    if (list == null) {
                        continue;
                    }
                    int foundIndex = -1;
                    for (int i = 0, len = list.size(); i < len; i++) {
                        if (res.id == ((CacheEntry) list.get(i)).id) {
                            foundIndex = i;
                            break;
                        }
                    }
                    if (foundIndex >= 0) {
                        list.remove(foundIndex);
                    }
                }
            }
        }

        private ClientState(String name, ClientHandle client) {
            this.name = name;
            this.client = client;
        }
    }

    /**
     * Callback for whoever owns this master: onMessage gets messages addressed to the local
     * client, from tasks posted to the constructing executor, and onStateChanged gets each change
     * of the state code from wherever setState runs.
     */
    public interface StateListener {
        void onMessage(int type, Object msg);

        void onStateChanged(int newState);
    }

    /**
     * Result of findBestMatch: the chosen owner and its entry whose tags matched the request.
     */
    private static final class ClientMatch {
        public final ClientState client;
        public final CacheEntry match;

        private ClientMatch(ClientState client, CacheEntry match) {
            this.client = client;
            this.match = match;
        }
    }

    /**
     * Scheduling bookkeeping shared by all clients. A request becomes a network load (at most two
     * URLs at once, one request per URL), a peer load from a client whose cache matches (one per
     * owner), or waits in the matching FIFO list; finished loads, cache changes and lost clients
     * free slots and drain the waits. Each wait is kept both as an ordered list and as a
     * per-resource map, and every removal has to touch both.
     */
    private static class ScheduleCore {

        /**
         * Registered clients by id; filled only by registration messages.
         */
        private HashMap clientStates = new HashMap();
        /**
         * URL to the request currently fetching it from the network; scheduleNetwork admits a new
         * URL only while fewer than two are here.
         */
        private HashMap networkLoading = new HashMap(2);
        /**
         * FIFO of requests waiting for a network slot, mirrored per URL by networkWaitByRes.
         */
        private List networkWaiting = new ArrayList();
        private HashMap networkWaitByRes = new HashMap();
        /**
         * FIFO of requests waiting for a busy owner, mirrored per URL by localWaitByRes.
         */
        private List localWaiting = new ArrayList();
        private HashMap localWaitByRes = new HashMap();
        /**
         * Entry name to the PendingLoads in progress for it, mirrored in each owner's pendingList.
         */
        private HashMap pendingByRes = new HashMap();

        private final ResourceMaster owner;

        /**
         * Records a peer load in both the per-name map and the owner's list; callers check the
         * owner's capacity and duplicates before calling.
         */
        private void addPendingLoad(CacheEntry res, ClientHandle requester, ClientState owner, List waitList) {
            PendingLoad pl = new PendingLoad(res, requester, owner.client, waitList);
            owner.addPending(pl);
            List<PendingLoad> list = (List<PendingLoad>) pendingByRes.get(res.name);
            if (list == null) {
                list = new ArrayList<>();
                pendingByRes.put(res.name, list);
            }
            list.add(pl);
        }

        /**
         * Duplicate check by client id and resource only, ignoring version; null or empty inputs
         * report no duplicate.
         */
        private static boolean containsRequest(List list, String resource, String clientId) {
            if (list == null || list.isEmpty() || TextUtils.isEmpty(resource) || TextUtils.isEmpty(clientId)) {
                return false;
            }
            for (int i = 0, len = list.size(); i < len; i++) {
                ResourceRequest rq = (ResourceRequest) list.get(i);
                if (rq.client.id.equals(clientId) && rq.resource.equals(resource)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Picks, among registered clients holding a tag-matching entry, the one serving the fewest
         * peer loads, and stops early at one with none; ties keep whichever the HashMap iteration
         * reaches first. Example: A matches with 1 pending and B matches with 0, so B is chosen
         * and the scan ends. The requester itself can be chosen, which dispatchLocal answers with
         * state 7.
         */
        private ClientMatch findBestMatch(String resource, List waiters) {
            int minLoadCount = Integer.MAX_VALUE;
            ClientState bestClient = null;
            CacheEntry bestEntry = null;
            for (ClientState client : (Collection<ClientState>) clientStates.values()) {
                CacheEntry match = client.findMatch(resource, waiters);
                if (match == null) {
                    continue;
                }
                int currentCount = client.pendingCount();
                if (currentCount < minLoadCount) {
                    minLoadCount = currentCount;
                    bestClient = client;
                    bestEntry = match;
                }
                // No count can beat zero, so the remaining clients need not be scanned.
                if (currentCount == 0) {
                    break;
                }
            }
            return bestClient == null ? null : new ClientMatch(bestClient, bestEntry);
        }

        /**
         * Finds the peer load this requester already has for the resource, so onNewRequest can
         * ignore a repeated request.
         */
        private PendingLoad findPendingLoad(ClientHandle client, String resource) {
            List<PendingLoad> list = (List<PendingLoad>) pendingByRes.get(resource);
            if (list == null) {
                return null;
            }
            for (int i = 0, len = list.size(); i < len; i++) {
                if (list.get(i).client.isSameClient(client)) {
                    return list.get(i);
                }
            }
            return null;
        }

        /**
         * Finds the requester's entry in the local wait for this resource, used the same way by
         * onNewRequest.
         */
        private ResourceRequest findLocalWaitRequest(ClientHandle client, String resource) {
            List<ResourceRequest> list = (List<ResourceRequest>) localWaitByRes.get(resource);
            if (list != null) {
                for (int i = 0, len = list.size(); i < len; i++) {
                    ResourceRequest rq = list.get(i);
                    if (rq.client.isSameClient(client)) {
                        return rq;
                    }
                }
            }

            return null;
        }

        /**
         * Hands a request to owner: state 7 if the requester is the owner itself, state 3 and a
         * place in the local wait if the owner already serves a load, otherwise a new PendingLoad
         * and state 2 carrying the owner's name so the requester knows whom to fetch from. Replies
         * go out as message type 4 through ResourceMaster.sendToClient.
         */
        private void dispatchLocal(String from, ResourceRequest request, ClientState owner, CacheEntry entry) {

            if (request.client.isSameClient(owner.client)) {
                // 自己obtain自己的资源是不对的
                MessageCodecs.LoadStateMessage msg = new MessageCodecs.LoadStateMessage(request.resource, 7, "You have this resource, check yourself!");
                this.owner.sendToClient(request.client, 4, msg);
                return;
            }

            // Owner capacity is one load: an owner with one PendingLoad sends every further
            // requester into localWaiting until releaseLoad, rescheduleMatches or removeClient
            // frees it and drainLocalWait hands it the next one.
            if (owner.pendingCount() >= 1) {

                List<ResourceRequest> list = (List<ResourceRequest>) localWaitByRes.get(request.resource);
                if (list == null) {
                    list = new ArrayList<>(4);
                    localWaitByRes.put(request.resource, list);
                }

                // A requester already waiting for this resource gets neither a second entry nor a
                // second message.
                if (containsRequest(list, request.resource, request.client.id)) {
                    return;
                }

                if (Logger2.isLoggable("master", Log.DEBUG)) {
                    Logger2.debugFormat("master", "%-15s~ schedule[%s], wait for local server, ip:%s, res:%s - %s",
                            "schedule-core", from, owner.name, request.client.id, CommonUtils.lastChars(request.resource), request.waiters);
                }
                list.add(request);
                localWaiting.add(request);
                MessageCodecs.LoadStateMessage msg = new MessageCodecs.LoadStateMessage(request.resource, 3, "all local resource server busy!");
                this.owner.sendToClient(request.client, 4, msg);
                return;
            }
            // An idle owner already serving this requester for this resource gets no duplicate
            // load and sends no message.
            if (owner.hasPendingFor(request.client, request.resource)) {
                return;
            }
            if (Logger2.isLoggable("master", Log.DEBUG)) {
                Logger2.debugFormat("master", "%-15s~ schedule[%s], load from %s, ip:%s, res:%s - %s",
                        "schedule-core", from, owner.name, request.client.id, CommonUtils.lastChars(request.resource), request.waiters);
            }
            // The requester's tag list is kept on the PendingLoad so rescheduleMatches can later
            // test whether the owner still holds a matching entry.
            addPendingLoad(entry, request.client, owner, request.waiters);
            MessageCodecs.LoadStateMessage msg = new MessageCodecs.LoadStateMessage(request.resource, 2, owner.name);
            this.owner.sendToClient(request.client, 4, msg);
        }

        /**
         * Starts a network load when the URL is not already loading and fewer than two loads run,
         * sending state 1; otherwise appends the request to the network wait and sends state 3
         * with the reason text.
         */
        private void scheduleNetwork(String from, ResourceRequest rq) {
            // 相同url只能拉起一个网络任务
            ResourceRequest pending = (ResourceRequest) networkLoading.get(rq.resource);
            String waitReason = null;
            if (pending != null) {
                // Reference comparison: the very same handle already loading this URL is ignored,
                // while another handle waits even if it shares the id.
                if (pending.client == rq.client) {
                    return;
                }
                waitReason = "wait for other network load finish(same url)";
            } else if (networkLoading.size() < 2) {
                if (Logger2.isLoggable("master", Log.DEBUG)) {
                    Logger2.debugFormat("master", "%-15s~ schedule[%s], load from network, ip:%s, res:%s - %s",
                            "schedule-core", from, rq.client.id, CommonUtils.lastChars(rq.resource), rq.waiters);
                }
                networkLoading.put(rq.resource, rq);
                MessageCodecs.LoadStateMessage msg = new MessageCodecs.LoadStateMessage(rq.resource, 1, null);
                owner.sendToClient(rq.client, 4, msg);
                return;
            } else {
                waitReason = "wait for network, max network count match[2]";
            }

            if (waitReason != null) {
                List<ResourceRequest> list = (List<ResourceRequest>) networkWaitByRes.get(rq.resource);
                if (list == null) {
                    list = new ArrayList<>();
                    networkWaitByRes.put(rq.resource, list);
                    list.add(rq);
                    networkWaiting.add(rq);
                } else {
                    // A duplicate by client id is dropped without a second wait message.
                    if (containsRequest(list, rq.resource, rq.client.id)) {
                        return;
                    }
                    list.add(rq);
                    networkWaiting.add(rq);
                }

                if (Logger2.isLoggable("master", Log.DEBUG)) {
                    Logger2.debugFormat("master", "%-15s~ schedule[%s], %s, ip:%s, res:%s - %s",
                            "schedule-core", from, waitReason, rq.client.id, CommonUtils.lastChars(rq.resource), rq.waiters);
                }
                MessageCodecs.LoadStateMessage msg = new MessageCodecs.LoadStateMessage(rq.resource, 3, waitReason);
                owner.sendToClient(rq.client, 4, msg);
            }
        }

        /**
         * Only state codes 4, 5 and 6 end the client's load and free what it held; other states
         * change nothing here.
         */
        private void onLoadState(ClientHandle client, int state, String url) {

            if (4 == state
                    || 5 == state
                    || 6 == state) {
                releaseLoad("load-finish", client, url);
                if (AppFlags.strictMode) {
                    dumpState("load-finish");
                }
            }
        }

        /**
         * Removes the requester's peer load for the resource from both places and returns the
         * owner's state so the caller can give that owner its next waiter; returns null when no
         * load matched or the owner is no longer registered.
         */
        private ClientState takePendingLoad(String resource, ClientHandle client) {
            List<PendingLoad> pendingList = (List<PendingLoad>) pendingByRes.get(resource);
            if (pendingList == null) {
                return null;
            }
            for (int i = 0, len = pendingList.size(); i < len; i++) {
                PendingLoad pl = pendingList.get(i);
                if (pl.client.isSameClient(client)) {
                    pendingList.remove(i);
                    if (pendingList.isEmpty()) {
                        pendingByRes.remove(resource);
                    }
                    // The per-name record was already dropped above, so even when the owner is
                    // gone nothing remains in pendingByRes.
                    ClientState cs = (ClientState) clientStates.get(pl.owner.id);
                    if (cs == null) {
                        return null;
                    }
                    cs.removePending(pl);
                    return cs;
                }
            }
            return null;
        }

        /**
         * Clears each trace of this client's request for the resource: its network slot, its
         * network wait, its peer load and its local wait, and hands freed capacity to waiters.
         */
        private void releaseLoad(String from, ClientHandle client, String resource) {
            // remove from load ing
            ResourceRequest pendingRq = (ResourceRequest) networkLoading.get(resource);
            if (pendingRq != null && pendingRq.client.isSameClient(client)) {
                // The slot is removed before drainNetworkWait so the freed capacity is visible to
                // it.
                networkLoading.remove(resource);
                drainNetworkWait(from);
            }

            // remove from network wait
            List<ResourceRequest> netWaitList = (List<ResourceRequest>) networkWaitByRes.get(resource);
            if (netWaitList != null) {
                for (int i = 0, len = netWaitList.size(); i < len; i++) {
                    ResourceRequest rq = netWaitList.get(i);
                    if (rq.client.isSameClient(client)) {
                        netWaitList.remove(i);
                        if (netWaitList.isEmpty()) {
                            networkWaitByRes.remove(resource);
                        }
                        networkWaiting.remove(rq);
                        break;
                    }
                }
            }

            // found pending load and find a local wait to load
            ClientState cs = takePendingLoad(resource, client);
            // The freed owner takes the oldest local waiter it can serve.
            if (cs != null) {
                drainLocalWait(from, cs);
            }
            // remove from local wait
            List<ResourceRequest> localWaitList = (List<ResourceRequest>) localWaitByRes.get(resource);
            if (localWaitList != null) {
                for (int i = 0, len = localWaitList.size(); i < len; i++) {
                    ResourceRequest rq = localWaitList.get(i);
                    if (rq.client.isSameClient(client)) {
                        localWaitList.remove(i);
                        if (localWaitList.isEmpty()) {
                            localWaitByRes.remove(resource);
                        }
                        localWaiting.remove(rq);
                        break;
                    }
                }
            }
        }

        /**
         * Entry point for a load request: a requester already loading this resource from a peer or
         * waiting for one is ignored; otherwise the least-loaded matching client serves it, and
         * without a match it goes to the network, where scheduleNetwork handles repeats.
         */
        private void onNewRequest(String from, ClientHandle client, String resource, List waiters) {

            if (findPendingLoad(client, resource) != null) {
                if (AppFlags.strictMode) {
                    dumpState("new-request-ignore");
                }
                return;
            }
            ResourceRequest existsLocalWait = findLocalWaitRequest(client, resource);
            if (existsLocalWait != null) {
                return;
            }
            ResourceRequest rq = new ResourceRequest(client, resource, waiters);

            ClientMatch match = findBestMatch(resource, waiters);
            if (match != null) {
                dispatchLocal(from, rq, match.client, match.match);
                if (AppFlags.strictMode) {
                    dumpState("new-request-local-" + rq.describe() + "->" + match.client.name);
                }
            } else {
                scheduleNetwork(from, rq);
                if (AppFlags.strictMode) {
                    dumpState("new-request-network");
                }
            }
        }

        /**
         * Strips the screen id from entry names so they compare equal to request and load-state
         * URLs, which onClientMessage strips the same way.
         */
        private void normalizeNames(CacheHelper.CacheChange delta) {
            if (delta == null) {
                return;
            }

            // Added and updated entries are renamed alike.
            removeScreenIds(delta.added);
            removeScreenIds(delta.updated);
        }

        /**
         * Entries are replaced in the caller's list, so the delta later given to applyChange and
         * onCacheChange already carries the stripped names.
         */
        private void removeScreenIds(List<CacheEntry> entries) {
            if (entries == null) {
                return;
            }
            for (int i = 0, len = entries.size(); i < len; i++) {
                CacheEntry old = entries.get(i);
                // Reference comparison: a copy with the new name replaces the entry only when a
                // different string comes back.
                String noid = CommonUtils.removeScreenId(old.name);
                // Reference comparison: a copy with the new name replaces the entry only when
                // a different string comes back.
                if (noid != old.name) {
                    entries.set(i, new CacheEntry(old, noid));
                }
            }
        }

        /**
         * Re-checks loads tied to res.name after this client's cache changed. Peer loads owned by
         * cs whose tags cs can no longer satisfy are taken away and sent to another matching
         * client or to the network; local waiters for the name that no client can satisfy any more
         * move to the network.
         */
        private void rescheduleMatches(String from, ClientState cs, CacheEntry res) {
            List<PendingLoad> pendingList = (List<PendingLoad>) pendingByRes.get(res.name);
            if (pendingList != null) {
                // Iterates over a copy because dispatchLocal and scheduleNetwork, called inside
                // the loop, can add to or remove from the live list.
                List<PendingLoad> listCopy = new ArrayList<>(pendingList);
                for (PendingLoad pl : listCopy) {
                    if (pl.owner.isSameClient(cs.client) && cs.findMatch(res.name, pl.waitList) == null) {
                        pendingList.remove(pl);
                        if (pendingList.isEmpty()) {
                            pendingByRes.remove(res.name);
                        }
                        cs.removePending(pl);
                        // find match again
                        ClientMatch match = findBestMatch(res.name, pl.waitList);
                        ResourceRequest rq = new ResourceRequest(pl.client, res.name, pl.waitList);
                        // Going to the network leaves cs one load lighter with nothing new, so its
                        // free slot is offered to local waiters.
                        if (match == null) {
                            scheduleNetwork(from, rq);
                            drainLocalWait(from, cs);
                        } else {
                            dispatchLocal(from, rq, match.client, match.match);
                        }

                    }
                }
            }

            // Also iterated over a copy, since scheduleNetwork and the removals below change the
            // live list.
            List<ResourceRequest> localReqs = (List<ResourceRequest>) localWaitByRes.get(res.name);
            if (localReqs != null) {
                List<ResourceRequest> tmpReqs = new ArrayList<>(localReqs);
                for (ResourceRequest rq : tmpReqs) {
                    // A waiter still matched by some client stays queued; it is not dispatched
                    // from here.
                    if (findBestMatch(res.name, rq.waiters) == null) {
                        localWaiting.remove(rq);
                        localReqs.remove(rq);
                        if (localReqs.isEmpty()) {
                            localWaitByRes.remove(res.name);
                        }
                        scheduleNetwork(from, rq);
                    }
                }
            }
        }

        /**
         * Reacts to one client's delta after cs has applied it. For added entries it first
         * redirects running network loads and then queued network requests for the same name, from
         * other requesters with matching tags, to this client; next it refills free network slots
         * and re-checks local queues. Updated entries, which are removals, only trigger
         * rescheduleMatches.
         */
        private void onCacheChange(String from, ClientState cs, CacheHelper.CacheChange delta) {
            if (delta == null) {
                return;
            }
            if (delta.added != null && !delta.added.isEmpty()) {

                // 1. 网络对比
                for (CacheEntry res : delta.added) {
                    // A running load by this same client is left alone, since redirecting it would
                    // only produce state 7.
                    ResourceRequest networkLoad = (ResourceRequest) networkLoading.get(res.name);
                    if (networkLoad != null
                            && !networkLoad.client.isSameClient(cs.client)
                            && res.matchesTags(networkLoad.waiters)) {
                        dispatchLocal(from, networkLoad, cs, res);
                        // The network slot is freed even when dispatchLocal parked the request in
                        // the local wait because cs was busy.
                        networkLoading.remove(res.name);
                    }
                }
                // 2. 网络等待对比
                for (CacheEntry res : delta.added) {
                    List waitList = (List) networkWaitByRes.get(res.name);
                    if (waitList != null && !waitList.isEmpty()) {
                        for (int i = 0, len = waitList.size(); i < len && i >= 0; i++) {
                            ResourceRequest rq = (ResourceRequest) waitList.get(i);
                            if (res.matchesTags(rq.waiters)) {
                                dispatchLocal(from, rq, cs, res);

                                waitList.remove(i);
                                networkWaiting.remove(rq);
                                if (waitList.isEmpty()) {
                                    networkWaitByRes.remove(res.name);
                                }

                                // Step back after a removal so the element shifted into i is
                                // examined; with waiters [r1, r2] both matching, r1 goes at i=0, i
                                // drops to -1, and the next pass takes r2 at i=0.
                                i--;
                                len--;
                            }
                        }
                    }
                }

                // Slots freed in step 1 go to the oldest network waiters.
                drainNetworkWait(from);

                // 3. 本地队列及其他
                for (CacheEntry res : delta.added) {
                    // The entry name is passed in the from position, which only labels log lines.
                    rescheduleMatches(res.name, cs, res);
                }

            }

            if (delta.updated != null && !delta.updated.isEmpty()) {

                for (CacheEntry res : delta.updated) {
                    rescheduleMatches(res.name, cs, res);
                }
            }
        }

        /**
         * Gives a client with no peer load the oldest local waiters it can serve, in localWaiting
         * order, until it has one. A waiter that is the client itself gets state 7 and adds no
         * load, so the scan moves on to the next.
         */
        private void drainLocalWait(String from, ClientState client) {
            if (client.pendingList.size() < 1 && !localWaiting.isEmpty()) {
                // Copy because dispatchLocal can append to localWaiting while the scan runs.
                List<ResourceRequest> waitListCopy = new ArrayList<>(localWaiting);
                for (ResourceRequest rq : waitListCopy) {
                    if (client.pendingList.size() >= 1) {
                        break;
                    }
                    CacheEntry match = client.findMatch(rq.resource, rq.waiters);
                    if (match == null) {
                        continue;
                    }
                    localWaiting.remove(rq);
                    List<ResourceRequest> local = (List<ResourceRequest>) localWaitByRes.get(rq.resource);
                    if (local != null) {
                        local.remove(rq);
                        if (local.isEmpty()) {
                            localWaitByRes.remove(rq.resource);
                        }
                    }
                    dispatchLocal(from, rq, client, match);
                }
            }
        }

        /**
         * Refills network slots from networkWaiting in FIFO order until two loads run. Each
         * request leaves both wait structures first; scheduleNetwork then starts it or, when
         * another client already loads that URL, appends it again at the end with a fresh state 3
         * message.
         */
        private void drainNetworkWait(String from) {
            if (!networkWaiting.isEmpty() && networkLoading.size() < 2) {
                List<ResourceRequest> waitListCopy = new ArrayList<>(networkWaiting);
                for (ResourceRequest rq : waitListCopy) {
                    if (networkLoading.size() >= 2) {
                        break;
                    }
                    networkWaiting.remove(rq);
                    List<ResourceRequest> networkWait = (List<ResourceRequest>) networkWaitByRes.get(rq.resource);
                    if (networkWait != null) {
                        networkWait.remove(rq);
                        if (networkWait.isEmpty()) {
                            networkWaitByRes.remove(rq.resource);
                        }
                    }
                    scheduleNetwork(from, rq);
                }
            }
        }

        /**
         * Drops all scheduling state at once; releaseAll calls it on teardown.
         */
        void clear() {
            clientStates.clear();
            networkLoading.clear();
            networkWaiting.clear();
            networkWaitByRes.clear();
            localWaiting.clear();
            localWaitByRes.clear();
            pendingByRes.clear();
            if (AppFlags.strictMode) {
                dumpState("clearup");
            }
        }

        /**
         * Removes a departing client in an order that matters: its waits and network slots go
         * first, then its cache is emptied and its own peer loads dropped, owners it was fetching
         * from take new waiters, and finally its former entries are replayed as removals so loads
         * it served move elsewhere. A client that never registered returns at once.
         */
        void removeClient(ClientHandle client) {
            final ClientState cs = (ClientState) clientStates.get(client.id);
            if (cs == null) {
                return;
            }
            // remove from network wait
            List<ResourceRequest> netWaitList = networkWaiting;
            // Same step-back removal as in onCacheChange, keeping the ordered list and the per-URL
            // map in step.
            for (int i = 0, len = netWaitList.size(); i < len && i >= 0; i++) {
                ResourceRequest rq = netWaitList.get(i);
                if (rq.client.isSameClient(client)) {
                    netWaitList.remove(i);
                    List<ResourceRequest> waitList = (List<ResourceRequest>) networkWaitByRes.get(rq.resource);
                    if (waitList != null) {
                        waitList.remove(rq);
                        if (waitList.isEmpty()) {
                            networkWaitByRes.remove(rq.resource);
                        }
                    }
                    i--;
                    len--;
                }
            }

            // remove from local wait
            List<ResourceRequest> localWaitList = localWaiting;
            for (int i = 0, len = localWaitList.size(); i < len && i >= 0; i++) {
                ResourceRequest rq = localWaitList.get(i);
                if (rq.client.isSameClient(client)) {
                    localWaitList.remove(i);
                    List<ResourceRequest> waitList = (List<ResourceRequest>) localWaitByRes.get(rq.resource);
                    if (waitList != null) {
                        waitList.remove(rq);
                        if (waitList.isEmpty()) {
                            localWaitByRes.remove(rq.resource);
                        }
                    }
                    i--;
                    len--;
                }
            }

            // remove network loading
            if (!networkLoading.isEmpty()) {
                // URLs are collected first so networkLoading is not changed while its values are
                // being iterated.
                List<String> needCheck = new ArrayList<>(2);
                for (ResourceRequest rq : (Collection<ResourceRequest>) networkLoading.values()) {
                    if (rq.client.isSameClient(client)) {
                        needCheck.add(rq.resource);
                    }
                }
                if (!needCheck.isEmpty()) {
                    for (String url : needCheck) {
                        networkLoading.remove(url);
                    }
                    drainNetworkWait("client-lost");
                }
            }

            CacheHelper.CacheChange delta;

            // Emptying cs here means findBestMatch, which still sees cs until the end, can no
            // longer pick it while the removal delta is replayed.
            delta = cs.takeCacheDelta();
            // Removing through the iterator drops a name from the map once its last PendingLoad is
            // gone.
            Iterator<List<PendingLoad>> pendingIt = ((Collection<List<PendingLoad>>) pendingByRes.values()).iterator();
            while (pendingIt.hasNext()) {
                List<PendingLoad> list = pendingIt.next();
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i).client.isSameClient(client)) {
                        list.remove(i);
                    }
                }
                if (list.isEmpty()) {
                    pendingIt.remove();
                }
            }
            // Each owner that lost this requester's load gets a new one from the local wait.
            for (ClientState other : (Collection<ClientState>) clientStates.values()) {
                boolean removed = other.removeForClient(client);
                if (removed) {
                    drainLocalWait("client-lost", other);
                }
            }

            if (delta != null) {
                onCacheChange("client-lost", cs, delta);
            }

            // Removal comes last so the replay above still finds cs as the owner of the loads it
            // served.
            clientStates.remove(client.id);

            // Logged on every client loss, not only in strict mode.
            dumpState("client-lost");
        }

        /**
         * Handles one client message: type 1 is a cache delta, ignored for clients that have not
         * registered; type 3 is a load request; type 4 a load-state report; other types do
         * nothing. Registration (type 2) is handled by ResourceMaster.dispatchMessage before this.
         */
        void onClientMessage(ClientHandle from, int type, Object arg) {

            switch (type) {
                case 1: {

                    CacheHelper.CacheChange delta = (CacheHelper.CacheChange) arg;
                    final ClientState cs = (ClientState) clientStates.get(from.id);
                    if (cs == null) {
                        return;
                    }

                    // Names are normalized before applyChange so the client's name index and the
                    // scheduling maps use the same keys.
                    normalizeNames(delta);

                    cs.applyChange(delta);

                    onCacheChange("cache-change", cs, delta);

                    if (AppFlags.strictMode) {
                        dumpState("cache-change");
                    }
                    break;
                }
                case 3: {

                    MessageCodecs.ResourceLoadMessage msg = (MessageCodecs.ResourceLoadMessage) arg;
                    if (msg == null || TextUtils.isEmpty(msg.url)) {
                        return;
                    }

                    if (Logger2.isLoggable("master", Log.DEBUG)) {
                        Logger2.debugFormat("master", "%-15s~ newLoadRequest, ip:%s, res:%s - %s",
                                "schedule-core", from.id, CommonUtils.lastChars(msg.url), msg.uris);
                    }

                    // The screen id is stripped from the URL so it matches the stripped cache
                    // names.
                    onNewRequest("new-request", from, CommonUtils.removeScreenId(msg.url), msg.uris);
                    break;
                }
                case 4: {

                    MessageCodecs.LoadStateMessage msg = (MessageCodecs.LoadStateMessage) arg;
                    if (msg == null) {
                        return;
                    }

                    // Stripped the same way, so releaseLoad finds what was recorded under the
                    // request's stripped URL.
                    final String noidUrl = CommonUtils.removeScreenId(msg.url);
                    onLoadState(from, msg.state, noidUrl);
                    break;
                }
            }
        }

        /**
         * Registers a client once; when the id is already present the existing ClientState, and
         * the handle it holds, are kept.
         */
        void addClient(ClientHandle handle) {
            final ClientState cs = (ClientState) this.clientStates.get(handle.id);
            if (cs == null) {
                final ClientState client = new ClientState(handle.id, handle);
                clientStates.put(handle.id, client);
            }
        }

        /**
         * Writes each map, queue and per-client load list to the error log under "master".
         */
        public void dumpState(String from) {
            Logger2.errorTag("master", "-------------------" + from + "--------------------");
            if (networkLoading.isEmpty()) {
                Logger2.errorTag("master", "dump - mNetworkLoadingList - empty");
            } else {
                Logger2.errorTag("master", "dump - mNetworkLoadingList");
                for (ResourceRequest it : (Collection<ResourceRequest>) networkLoading.values()) {
                    Logger2.errorTag("master", "  " + it.describe());
                }
            }
            if (networkWaiting.isEmpty()) {
                Logger2.errorTag("master", "dump - mNetworkWaitList - empty");
            } else {
                Logger2.errorTag("master", "dump - mNetworkWaitList");
                for (Object it : networkWaiting) {
                    Logger2.errorTag("master", "  " + ((ResourceRequest) it).describe());
                }
            }
            if (localWaiting.isEmpty()) {
                Logger2.errorTag("master", "dump - mLocalWaitList - empty");

            } else {
                Logger2.errorTag("master", "dump - mLocalWaitList");
                for (Object it : localWaiting) {
                    Logger2.errorTag("master", "  " + ((ResourceRequest) it).describe());
                }
            }

            if (clientStates.isEmpty()) {
                Logger2.errorTag("master", "dump - mClientStates - empty");
            } else {
                Logger2.errorTag("master", "dump - mClientStates");
                for (ClientState client : (Collection<ClientState>) clientStates.values()) {
                    if (client.pendingList.isEmpty()) {
                        Logger2.errorTag("master", "  client: " + client.name + " - empty");
                    } else {
                        Logger2.errorTag("master", "  client: " + client.name);

                        for (Object p : client.pendingList) {
                            Logger2.errorTag("master", "   " + ((PendingLoad) p).describe());
                        }
                    }
                }
            }
        }

        private ScheduleCore(ResourceMaster owner) {
            this.owner = owner;
        }
    }

    /**
     * Each constant binds a named method of this class so TaskFactory can build a task for it;
     * invoke casts target and arguments and calls the matching instance method. This one reports
     * that setup finished.
     */
    private static final AsyncMethod DID_SETUPED = new AsyncMethod(ResourceMaster.class, "didSetuped") {

        @Override
        public Object invoke(Object target, EventArgs args) {
            return dispatch((ResourceMaster) target, (DataEventArgs) args);
        }

        public Void dispatch(ResourceMaster target, DataEventArgs arg) {
            target.onSetupFinished(arg.first);
            return null;
        }
    };

    /**
     * Carries a local client's message, with its type and token, onto the schedule executor.
     */
    private static final ReceiveEvent NEW_LOCAL_MSG = new ReceiveEvent(ResourceMaster.class, "newLocalMsg") {

        @Override
        public Object invoke(Object target, EventArgs args) {
            return dispatch((ResourceMaster) target, (ReceiveEventArgs) args);
        }

        public Void dispatch(ResourceMaster target, ReceiveEventArgs arg) {
            target.onLocalMessage(EventUtils.toInt((Integer) arg.first), arg.second, arg.third);
            return null;
        }
    };
    /**
     * Delivers a message meant for the local client to the listener on the constructing executor.
     */
    private static final AsyncCallback DID_GOT_NEW_LOCAL_SERVER_MSG = new AsyncCallback(ResourceMaster.class, "didGotNewLocalServerMsg") {

        @Override
        public Object invoke(Object target, EventArgs args) {
            return dispatch((ResourceMaster) target, (ErrorArgs) args);
        }

        public Void dispatch(ResourceMaster target, ErrorArgs arg) {
            target.notifyListener(EventUtils.toInt((Integer) arg.first), arg.second);
            return null;
        }
    };
    /**
     * Fires 5000 ms after a socket connects unless a registration cancels it first.
     */
    private static final AsyncCallback DID_REGIST_TIMEOUT = new AsyncCallback(ResourceMaster.class, "didRegistTimeout") {

        @Override
        public Object invoke(Object target, EventArgs args) {
            return dispatch((ResourceMaster) target, (ErrorArgs) args);
        }

        public Void dispatch(ResourceMaster target, ErrorArgs arg) {
            target.onRegistTimeout((ClientHandle) arg.first, arg.second);
            return null;
        }
    };
    /**
     * Starts the accepter on the schedule executor.
     */
    private static final AsyncMethod SETUP_INNER = new AsyncMethod(ResourceMaster.class, "setupInner") {

        @Override
        public Object invoke(Object target, EventArgs args) {
            return dispatch((ResourceMaster) target, (DataEventArgs) args);
        }

        public Void dispatch(ResourceMaster target, DataEventArgs arg) {
            target.setupInner(arg.first);
            return null;
        }
    };

    /**
     * Runs releaseAll on the schedule executor.
     */
    private static final ActionKey TEARDOWN_INNER = new ActionKey(ResourceMaster.class, "teardownInner") {

        @Override
        public Object invoke(Object target, EventArgs args) {
            return dispatch((ResourceMaster) target, (EmptyEventArgs) args);
        }

        public Void dispatch(ResourceMaster target, EmptyEventArgs arg) {
            target.releaseAll();
            return null;
        }
    };

    /**
     * Executor of the constructing thread; replies to the local client and the setup-finished
     * notice run here.
     */
    private final TaskExecutor executor;
    /**
     * Executor for setup, teardown, local messages and registration timeouts; the accepter is
     * given it too.
     */
    private TaskExecutor scheduleExecutor;
    /**
     * Starts at 1 (stopped); see stateName for the codes.
     */
    private int state = 1;
    private String localClientName;
    /**
     * A new object per setup and null after teardown; tasks carry the value current when posted
     * and do nothing if it has changed since. Written by setup and teardown, read on the schedule
     * executor, hence volatile.
     */
    private volatile Object setupToken;
    private ScheduleCore core;
    private StateListener stateListener;

    /**
     * Handles by client id, including the local client under localClientName.
     */
    private HashMap clientHandles = new HashMap();
    private SocketAccepter accepter;

    /**
     * Captures the calling thread's executor for replies and creates a separate schedule executor
     * that the accepter also uses.
     */
    public ResourceMaster() {
        executor = TaskExecutor.current();
        core = new ScheduleCore(this);
        scheduleExecutor = TaskExecutor.create("schedule");
        accepter = new SocketAccepter("master", "schedule", MasterManager.class, scheduleExecutor);
    }

    /**
     * Drops a setup task made stale by teardown or a later setup; the port comes from the system
     * property cache3.master.port, default 2335.
     */
    private void setupInner(Object token) {
        if (token != setupToken) {
            return;
        }
        accepter.start(Integer.getInteger("cache3.master.port", 2335), accepterListener);
    }

    /**
     * Stops accepting and clears scheduling, then disconnects each socket client from a copy of
     * the handles; the local handle has no connection and is skipped.
     */
    private void releaseAll() {
        accepter.teardown();
        core.clear();
        List handleList = new ArrayList(clientHandles.values());
        for (Object o : handleList) {
            final ClientHandle c = (ClientHandle) o;
            if (c.connection == null) {
                continue;
            }
            c.connection.disconnectSelf();
        }
        clientHandles.clear();
    }

    /**
     * Called when the accepter reports state 3: posts the setup-finished task first, then adds the
     * local client's handle with no connection; a second local handle under the same name throws.
     */
    private void registerLocalClient() {

        executor.post(TaskFactory.withOneArg(DID_SETUPED, this, setupToken).build());

        final ClientHandle countService = (ClientHandle) clientHandles.get(localClientName);
        if (countService != null) {
            throw new IllegalStateException("Two local client!");
        }
        // The local handle is not passed to core.addClient here; it joins scheduling only when a
        // registration message arrives through sendMessage.
        ClientHandle localClient = new ClientHandle(null, localClientName);
        clientHandles.put(localClientName, localClient);
    }

    /**
     * Handles are looked up by the connection's host, so this acts only when that host equals the
     * id used in onSocketAccepted. A registration must arrive within 5000 ms or onRegistTimeout
     * drops the connection.
     */
    private void onClientConnected(Packets connection) {
        ClientHandle c = (ClientHandle) clientHandles.get(connection.getHost());
        if (c == null) {
            return;
        }
        // 等待注册结果
        ScheduledTask task = (ScheduledTask) (c.timeoutTask = TaskFactory.withTwoArgs(DID_REGIST_TIMEOUT, this, c, setupToken).build());
        scheduleExecutor.postDelayed(task, 5000L);
    }

    /**
     * Runs on any connection error, which is treated as the client leaving.
     */
    private void onClientDisconnected(Packets connection) {

        ClientHandle c = (ClientHandle) clientHandles.get(connection.getHost());
        if (c == null) {
            Logger2.errorTag("master", "%s~ clientDisconnected can't find:" + connection.getHost() + ", map:" + clientHandles);
            return;
        }
        // After a client reconnects, the old connection's error finds the newer handle here; the
        // identity check leaves that handle and its scheduling in place.
        if (c.connection != connection) {
            return;
        }
        clientHandles.remove(connection.getHost());
        core.removeClient(c);
    }

    private void notifyListener(int type, Object msg) {
        final StateListener l = stateListener;
        if (l != null) {
            l.onMessage(type, msg);
        }
    }

    /**
     * Disconnects a client whose registration did not arrive in time.
     */
    private void onRegistTimeout(ClientHandle c, Object token) {
        c.timeoutTask = null;
        if (c.connection != null) {
            c.connection.disconnectSelf();
        }
        if (Logger2.isLoggable("master", Log.DEBUG)) {
            Logger2.debugFormat("master", "%s~ disconnect client[%s] by register timeout!", "schedule", c.id);
        }
    }

    /**
     * Stale if teardown or a new setup happened after the task was posted.
     */
    private void onSetupFinished(Object token) {
        if (token != setupToken) {
            return;
        }
        setState(3);
    }

    /**
     * Debug dump of a local message: formats it through a pooled packet with header byte 4 and the
     * message type, printing one line or a head line plus indented continuation lines; the packet
     * is recycled on each path.
     */
    private static void logLocalMessage(String tag, int msgType, Object msg) {
        Packets.Packet packet = Packets.Packet.obtain((byte) 4, msgType);
        String ret = MessageCodecs.packetFormatter.format(packet, msg);
        if (ret == null) {
            packet.recycle();
            return;
        }

        String[] lines = ret.split("\n");
        if (lines.length == 1) {
            Log.v("master", String.format(Locale.CHINA, "%-15s~ local: %s, %s", "schedule", tag, ret));
            packet.recycle();
            return;
        }
        String head = String.format(Locale.CHINA, "%-15s~ local: ", "schedule");
        Log.v("master", head + " " + tag + " : " + lines[0]);
        for (int i = 1; i < lines.length; i++) {
            Log.v("master", head + "   " + lines[i]);
        }
        packet.recycle();
    }

    /**
     * Routes a message from the client with this id: type 2 registers it, storing its screenId as
     * version and cancelling the timeout, and any other type goes to ScheduleCore. Messages from
     * unknown ids are dropped.
     */
    private void dispatchMessage(String from, int type, Object msg) {
        final ClientHandle c = (ClientHandle) clientHandles.get(from);
        if (c == null) {
            return;
        }
        switch (type) {
            case 2:
                final MessageCodecs.RegistMessage registMsg = (MessageCodecs.RegistMessage) msg;
                c.version = registMsg.screenId;
                if (c.timeoutTask != null) {
                    c.timeoutTask.cancel();
                    c.timeoutTask = null;
                }
                core.addClient(c);
                break;
            default:
                core.onClientMessage(c, type, msg);
                break;
        }
    }

    /**
     * A reconnect under an existing id disconnects the previous connection and replaces its
     * handle, so later lookups reach the new one.
     */
    private void onSocketAccepted(Socket s, String clientId) {
        final ClientHandle old = (ClientHandle) clientHandles.get(clientId);
        if (old != null && old.connection != null) {
            old.connection.disconnectSelf();
        }

        Packets connection = new Packets("master", s, wireListener, MessageCodecs.packetType);
        ClientHandle newClient = new ClientHandle(connection, clientId);
        clientHandles.put(clientId, newClient);
    }

    /**
     * Local messages posted before a teardown or a later setup are ignored.
     */
    private void onLocalMessage(int type, Object msg, Object token) {
        if (setupToken != token) {
            return;
        }
        if (Logger2.isLoggable("master", Log.DEBUG)) {
            logLocalMessage("newLocalMsg", type, msg);
        }
        dispatchMessage(localClientName, type, msg);
    }

    /**
     * The local client is served through the StateListener on the constructing executor; socket
     * clients get the message encoded as a packet. A non-local handle without a connection gets
     * nothing.
     */
    private void sendToClient(ClientHandle client, int what, Object obj) {
        if (client == null) {
            return;
        }
        if (localClientName.equals(client.id)) {
            executor.post(TaskFactory.withTwoArgs(DID_GOT_NEW_LOCAL_SERVER_MSG, this, what, obj).build());
        } else if (client.connection != null) {
            Packets.Packet packet = MessageCodecs.encode(what, obj);
            client.connection.send(packet);
        }
    }

    /**
     * The listener hears only real changes; setting the current value again does nothing.
     */
    private void setState(int state) {
        if (this.state == state) {
            return;
        }

        if (Logger2.isLoggable("master", Log.DEBUG)) {
            Logger2.debugFormat("master", "%-15s~ setState:%s -> %s", "schedule", stateName(this.state), stateName(state));
        }

        this.state = state;
        final StateListener l = stateListener;
        if (l != null) {
            l.onStateChanged(state);
        }
    }

    /**
     * When the accepter reaches state 3 the local client's handle is created; each new socket
     * becomes a client handle keyed by the id the accepter supplies.
     */
    private SocketAccepter.AccepterListener accepterListener = new SocketAccepter.AccepterListener() {
        @Override
        public void onStateChanged(int newState) {
            if (newState == 3) {
                registerLocalClient();
            }
        }

        @Override
        public void onNewSocket(Socket sock, String id, int version) {
            onSocketAccepted(sock, id);
        }
    };

    /**
     * Bridges each Packets connection to this master: packets are decoded with MessageCodecs and
     * routed by the connection's host, a connect starts the registration timer, and an error is
     * handled as a disconnect.
     */
    private Packets.Listener wireListener = new Packets.Listener() {


        @Override
        public Object decodePacket(Packets wire, Packets.Packet packet) {
            return MessageCodecs.decode(packet);
        }

        @Override
        public void onReceive(Packets wire, Packets.Packet packet, Object packetObject) {
            dispatchMessage(wire.getHost(), packet.id, packetObject);
        }

        @Override
        public void onConnected(Packets wire) {
            onClientConnected(wire);
        }

        @Override
        public void onError(Packets wire, int what, String msg) {
            onClientDisconnected(wire);
        }
    };


    /**
     * Only from the stopped state: names the local client by the interface's IPv4 address, creates
     * a new token, posts the accepter start and reports state 2; state 3 follows once the accepter
     * is listening.
     */
    public void setup(NetworkInterface interf) {
        if (state != 1) {
            if (Logger2.isLoggable("master", Log.DEBUG)) {
                Logger2.debugFormat("master", "%-15s~ setup ignored by already setup.", "schedule");
            }
            return;
        }
        this.localClientName = CommonUtils.getIpv4Address(interf);
        setupToken = new Object();
        scheduleExecutor.post(TaskFactory.withOneArg(SETUP_INNER, this, setupToken).build());
        setState(2);
    }

    /**
     * Clearing the token first makes any setup or local-message task still queued do nothing; the
     * cleanup runs later on the schedule executor while the state drops to 1 at once.
     */
    public void teardown() {
        if (state == 1) {
            return;
        }
        setupToken = null;
        scheduleExecutor.post(TaskFactory.withNoArgs(TEARDOWN_INNER, this).build());
        setState(1);
    }

    /**
     * Sends a message as the local client; ignored while stopped. The token current now travels
     * with it, so a teardown before it runs discards it.
     */
    public void sendMessage(int what, Object obj) {
        if (state == 1) {
            return;
        }
        scheduleExecutor.post(TaskFactory.withThreeArgs(NEW_LOCAL_MSG, this, what, obj, setupToken).build());
    }

    /**
     * The listener is read at each notification, so a replacement affects later callbacks only.
     */
    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

}
