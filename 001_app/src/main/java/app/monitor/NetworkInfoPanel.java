/*
 * Shows a singleton overlay that polls per-type network traffic totals once a second and lists
 * them with the change since the previous poll. show() inflates the view, resets the delta history
 * and runs a MethodTask on the app executor that pairs networkInfoTask (buildStats) with
 * dataCallback (applyData). applyData pushes the result into StatAdapter unless an error came
 * back, then schedules the same pair again after 1000 ms, passing the last accepted list so
 * buildStats can detect unchanged data. dismiss() removes the view and cancels the pending task;
 * show, dismiss and isShowing check that they run on the main thread.
 */
package app.monitor;

import com.dorsazo.player.base.app.AppContext;

import app.task.AsyncCallback;
import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cache3.MasterManager;
import app.core.StringUtils;
import app.screen.net.CommandRegistry;

import ashy.earl.common.task.MethodTask;
import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import com.dorsazo.player.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NetworkInfoPanel {
    /**
     * Created eagerly; the private constructor keeps it the only panel.
     */
    private static NetworkInfoPanel instance = new NetworkInfoPanel();
    /**
     * Background step: invoke casts the target to the panel and passes DataEventArgs.data, the
     * previously accepted list, to buildStats through the static computeStats bridge.
     */
    private static final AsyncMethod networkInfoTask = new AsyncMethod(NetworkInfoPanel.class, "getNetworkInfo") {
        @Override
        public Object invoke(Object obj, EventArgs eventArgs) {
            return computeStats((NetworkInfoPanel) obj, (DataEventArgs) eventArgs);
        }

        public List computeStats(NetworkInfoPanel networkInfoPanel, DataEventArgs dataEventArgs) {
            return NetworkInfoPanel.computeStats(networkInfoPanel, (List) dataEventArgs.data);
        }
    };
    /**
     * Completion step: the ErrorArgs data and error are unpacked and handed to applyData through
     * the static deliverData bridge.
     */
    private static final AsyncCallback dataCallback = new AsyncCallback(NetworkInfoPanel.class, "didGotNetworkData") {
        @Override
        public Object invoke(Object obj, EventArgs args) {
            return deliverData((NetworkInfoPanel) obj, (ErrorArgs) args);
        }

        public Void deliverData(NetworkInfoPanel networkInfoPanel, ErrorArgs errorArgs) {
            NetworkInfoPanel.deliverData(networkInfoPanel, (List) errorArgs.data, (RuntimeException) errorArgs.error);
            return null;
        }
    };
    private View rootView;
    private RecyclerView recyclerView;
    private TextView statusText;
    private StatAdapter adapter;
    /**
     * The poll task last created, kept so dismiss can cancel it.
     */
    private Task currentTask;
    /**
     * Last list accepted by applyData; it travels into the next buildStats run as the comparison
     * base.
     */
    private List items;
    private TaskExecutor taskRunner = AppContext.getExecutor();
    /**
     * Maps each stat name to its Stat from the previous poll; cleared on every show so deltas
     * restart.
     */
    private HashMap lastItems = new HashMap();
    private final MasterManager masterManager = MasterManager.getInstance();

    private NetworkInfoPanel() {
    }

    static void deliverData(NetworkInfoPanel networkInfoPanel, List list, RuntimeException runtimeException) {
        networkInfoPanel.applyData(list, runtimeException);
    }

    static List computeStats(NetworkInfoPanel networkInfoPanel, List list) {
        return networkInfoPanel.buildStats(list);
    }

    /**
     * Makes the stat the new baseline for its name. Deltas are current minus previous totals: a
     * previous API size of 1000 and a current 1500 give sizeDelta 500. On the first poll after
     * show there is no baseline and both deltas stay 0.
     */
    private void addWithDelta(Stat stat, List list) {
        list.add(stat);
        Stat previous = (Stat) this.lastItems.get(stat.name);
        this.lastItems.put(stat.name, stat);
        if (previous == null) {
            return;
        }
        stat.sizeDelta = stat.totalSize - previous.totalSize;
        stat.countDelta = stat.totalCount - previous.totalCount;
    }

    /**
     * A null error means list is the new content, and a null list (no traffic records) empties the
     * adapter. After an error the old items stay. Either way the next poll is scheduled 1000 ms
     * later, so a "same data" result only skips one refresh.
     */
    private void applyData(List list, RuntimeException runtimeException) {
        if (runtimeException == null) {
            this.adapter.setItems(list);
            this.items = list;
        }
        MethodTask methodTask = (MethodTask) (this.currentTask = new MethodTask(TaskFactory.newMethodTask(networkInfoTask, this, this.items), TaskFactory.newCallback(dataCallback, this)));
        this.taskRunner.executeDelayed(methodTask, 1000L);
    }

    public static NetworkInfoPanel getInstance() {
        return instance;
    }

    /**
     * Sums records into buckets by type: 1..256 API, 257 Cache-Netowrk, 260 Torralix, 261 IM, 262
     * Cache-Server, 263 Cache-Local, any other positive type Other; zero and negative types are
     * dropped. Returns null when there are no records.
     */
    private List buildStats(List list) {
        List stats = CommandRegistry.getTrafficRecords();
        if (stats == null || stats.isEmpty()) {
            return null;
        }

        Stat stat = new Stat("API", false);
        Stat torralixStat = new Stat("Torralix", true);
        Stat imStat = new Stat("IM", false);
        Stat cacheNetworkStat = new Stat("Cache-Netowrk", false);
        Stat cacheServerStat = new Stat("Cache-Server", true);
        Stat cacheLocalStat = new Stat("Cache-Local", true);
        Stat otherStat = new Stat("Other", false);
        Iterator iterator = stats.iterator();

        while(iterator.hasNext()) {
            CommandRegistry.TrafficRecord record = (CommandRegistry.TrafficRecord)iterator.next();
            if (record.type >= 1 && record.type <= 256) {
                stat.totalSize += record.size;
                stat.totalCount += record.count;
            } else if (record.type == 257) {
                cacheNetworkStat.totalSize += record.size;
                cacheNetworkStat.totalCount += record.count;
            } else if (record.type == 260) {
                torralixStat.totalSize += record.size;
                torralixStat.totalCount += record.count;
            } else if (record.type == 261) {
                imStat.totalSize += record.size;
                imStat.totalCount += record.count;
            } else if (record.type == 262) {
                cacheServerStat.totalSize += record.size;
                cacheServerStat.totalCount += record.count;
            } else if (record.type == 263) {
                cacheLocalStat.totalSize += record.size;
                cacheLocalStat.totalCount += record.count;
            } else if (record.type > 0) {
                otherStat.totalSize += record.size;
                otherStat.totalCount += record.count;
            }
        }

        stats = new ArrayList();
        this.addWithDelta(stat, stats);
        this.addWithDelta(imStat, stats);
        this.addWithDelta(torralixStat, stats);
        this.addWithDelta(cacheNetworkStat, stats);
        this.addWithDelta(cacheServerStat, stats);
        this.addWithDelta(cacheLocalStat, stats);
        this.addWithDelta(otherStat, stats);
        // Equality compares totals and deltas, so an idle poll right after one with traffic still
        // counts as changed because its deltas drop to 0; only the next idle poll matches.
        if (list != null && list.size() == stats.size()) {
            if (!stats.equals(list)) {
                return stats;
            } else {
                // Unchanged data is reported as an error so the view is not refreshed
                throw new RuntimeException("same data");
            }
        } else {
            return stats;
        }
    }

    /**
     * Returns at once when hidden; otherwise detaches the adapter, removes the root from its
     * parent, which is cast to ViewGroup, and cancels and clears the pending task.
     */
    public void dismiss() {
        StringUtils.ensureMainThread();
        if (this.rootView == null) {
            return;
        }

        this.recyclerView.setAdapter(null);
        this.recyclerView = null;
        this.adapter = null;
        ((ViewGroup)this.rootView.getParent()).removeView(this.rootView);
        this.rootView = null;
        if (this.currentTask != null) {
            this.currentTask.cancel();
            this.currentTask = null;
        }

    }

    public boolean isShowing() {
        StringUtils.ensureMainThread();
        return this.rootView != null;
    }

    /**
     * A second call while showing is ignored. rootView is assigned before updateStatusText, which
     * does nothing without it. The first poll runs at once; later ones are delayed by applyData.
     */
    public void show(ViewGroup parent) {
        StringUtils.ensureMainThread();
        if (this.rootView != null) {
            return;
        }

        Context context = parent.getContext();
        this.lastItems.clear();
        this.rootView = LayoutInflater.from(context).inflate(R.layout.network_info_panel, parent, false);
        this.statusText = this.rootView.findViewById(R.id.server_status);
        this.updateStatusText();
        this.recyclerView = this.rootView.findViewById(R.id.stat_list);
        this.adapter = new StatAdapter();
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        this.recyclerView.setAdapter(this.adapter);
        MethodTask methodTask = (MethodTask) (this.currentTask = new MethodTask(TaskFactory.newMethodTask(networkInfoTask, this), TaskFactory.newCallback(dataCallback, this)));
        this.taskRunner.execute(methodTask);
        parent.addView(this.rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Maps MasterManager's status: "disabled" red, "no-network" yellow, "searching" white; any
     * other status is shown verbatim with whether this instance is master, colored by that flag.
     */
    public void updateStatusText() {
        if (this.rootView == null) {
            return;
        }
        String status = masterManager.getStatus();
        if("disabled".equals(status)) {
            this.statusText.setTextColor(Color.RED);
            this.statusText.setText("Schedule Server: disabled");
            return;
        }

        boolean isMaster;

        if("no-network".equals(status)) {
            this.statusText.setTextColor(Color.YELLOW);
            this.statusText.setText("Schedule Server: no network");
        } else {
            if("searching".equals(status)) {
                this.statusText.setTextColor(Color.WHITE);
                this.statusText.setText("Schedule Server: searching...");
            } else {
                isMaster = masterManager.isSelfMaster();
                this.statusText.setText("Schedule Server: " + status + ", mySelf:" + isMaster);
                this.statusText.setTextColor(isMaster ? -14575885 : -12345273);
            }
        }


    }

    /**
     * Keeps its own copy of the rows, filled by setItems.
     */
    private class StatAdapter extends RecyclerView.Adapter<StatViewHolder> {
        private LayoutInflater inflater;
        private Resources resources;
        private List items = new ArrayList();

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public void onBindViewHolder(StatViewHolder statViewHolder, int position) {
            bindStat(statViewHolder, position);
        }

        /**
         * Highlighted stats (Torralix, Cache-Server, Cache-Local) get one fixed color and the
         * others another. Sizes go through CommonUtils.formatBytes, so a negative delta prints as
         * a plain byte count. Resources are fetched from AppContext on first bind.
         */
        public void bindStat(StatViewHolder statViewHolder, int position) {
            Stat stat = (Stat) this.items.get(position);
            int color;
            if (stat.highlight) {
                color = -12345273;
            } else {
                color = -1086464;
            }
            if (this.resources == null) {
                this.resources = AppContext.get().getResources();
            }

            statViewHolder.nameView.setText(stat.name);
            statViewHolder.nameView.setTextColor(color);
            statViewHolder.sizeView.setText(resources.getString(R.string.network_total_size, CommonUtils.formatBytes(stat.totalSize)));
            statViewHolder.sizeView.setTextColor(color);
            statViewHolder.countView.setText(resources.getString(R.string.network_total_count, stat.totalCount));
            statViewHolder.countView.setTextColor(color);
            statViewHolder.sizeDeltaView.setText(resources.getString(R.string.network_size_delta, CommonUtils.formatBytes(stat.sizeDelta)));
            statViewHolder.sizeDeltaView.setTextColor(color);
            statViewHolder.countDeltaView.setText(resources.getString(R.string.network_count_delta, stat.countDelta));
            statViewHolder.countDeltaView.setTextColor(color);
        }

        @Override
        public StatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (this.inflater == null) {
                this.inflater = LayoutInflater.from(parent.getContext());
            }
            return new StatViewHolder(this.inflater.inflate(R.layout.network_info_item, parent, false));
        }

        /**
         * Replaces rather than appends; null leaves the list empty, and notifyDataSetChanged
         * redraws every row.
         */
        public void setItems(List items) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }
    }

    private static class StatViewHolder extends RecyclerView.ViewHolder {
        public final TextView countDeltaView;
        public final TextView countView;
        public final TextView nameView;
        public final TextView sizeDeltaView;
        public final TextView sizeView;

        public StatViewHolder(View v) {
            super(v);
            this.nameView = v.findViewById(R.id.stat_name);
            this.sizeView = v.findViewById(R.id.stat_total_size);
            this.countView = v.findViewById(R.id.stat_total_count);
            this.sizeDeltaView = v.findViewById(R.id.stat_size_delta);
            this.countDeltaView = v.findViewById(R.id.stat_count_delta);
        }
    }

    /**
     * One traffic bucket with this poll's totals and the change since the previous poll; equals
     * and hashCode cover every field, which buildStats relies on when comparing whole lists.
     */
    private static class Stat {
        public long totalSize;
        public long totalCount;
        public long sizeDelta;
        public long countDelta;
        public String name;
        public boolean highlight;

        public Stat(String name, boolean highlight) {
            this.name = name;
            this.highlight = highlight;
        }

        @Override
        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            } else if(obj != null && this.getClass() == obj.getClass()) {
                Stat stat = (Stat)obj;
                if(this.highlight != stat.highlight) {
                    return false;
                } else if(this.totalSize != stat.totalSize) {
                    return false;
                } else if(this.totalCount != stat.totalCount) {
                    return false;
                } else if(this.sizeDelta != stat.sizeDelta) {
                    return false;
                } else if(this.countDelta != stat.countDelta) {
                    return false;
                } else {
                    return this.name != null ? this.name.equals(stat.name) : stat.name == null;
                }
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int result = this.highlight ? 1 : 0;
            result = 31 * result + (int)(this.totalSize ^ this.totalSize >>> 32);
            result = 31 * result + (int)(this.totalCount ^ this.totalCount >>> 32);
            result = 31 * result + (int)(this.sizeDelta ^ this.sizeDelta >>> 32);
            result = 31 * result + (int)(this.countDelta ^ this.countDelta >>> 32);
            result = 31 * result + (this.name != null ? this.name.hashCode() : 0);
            return result;
        }
    }
}
