package ashy.earl.scale_call;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import com.dorsazo.player.R;

import java.util.ArrayList;
import java.util.List;

/**
 * a base {@link RecyclerView.Adapter Adapter} to use with {@link RecyclerView RecyclerView}
 */
public abstract class BaseItemAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    /**
     * Backing list for adapter positions; the adapter owns it, and getItems hands out copies only.
     */
    private List<T>      items         = new ArrayList<>();
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder)view.getTag(R.id.holder);
            // no item listener is ever set, so the click goes nowhere
            resolveListener(BaseItemAdapter.this);
        }
    };
    private LayoutInflater inflater;

    static ItemListener resolveListener(BaseItemAdapter adapter) {
        return null;
    }

    /**
     * create the holder and hook up the item click listener
     *
     * @param parent   the view group
     * @param viewType the view type
     *
     * @return the RecyclerView.ViewHolder
     */
    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Created lazily from the first parent's context and reused for every later holder.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        VH holder = createItemHolder(parent, viewType, inflater);
        // One shared listener serves all rows; the tag set next is how it finds the row's holder.
        holder.itemView.setOnClickListener(clickListener);
        holder.itemView.setTag(R.id.holder, holder);
        return holder;
    }

    /**
     * bind the item at the given position to the holder
     *
     * @param holder   the holder
     * @param position the holder position
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        // position must be within items, otherwise get throws IndexOutOfBoundsException.
        bindItem(holder, position, items.get(position));
    }

    /**
     * create the holder of item
     *
     * @param parent   the view group
     * @param viewType the view type
     * @param inflater the layout inflater
     *
     * @return the RecyclerView.ViewHolder
     */
    public abstract VH createItemHolder(ViewGroup parent, int viewType, LayoutInflater inflater);

    /**
     * bind item
     *
     * @param holder   the holder
     * @param position the holder position
     * @param item     the item
     */
    public abstract void bindItem(VH holder, int position, T item);

    /**
     * add an item at the bottom of the list
     *
     * @param item the item
     */
    public void addItem(T item) {
        insertItem(items.size(), item);
    }

    /**
     * insert an item
     *
     * @param index the item position
     * @param item  the item
     */
    public void insertItem(int index, T item) {
        // Null items are dropped with no notification.
        if (item == null) {
            return;
        }
        // index must be 0..size; add throws before any notification otherwise. With 3 items, index
        // 3 appends.
        items.add(index, item);
        notifyItemInserted(index);
    }

    /**
     * remove an item
     *
     * @param item the item
     *
     * @return the index of item position
     */
    public int removeItem(T item) {
        if (item == null) {
            return -1;
        }
        // equals-based; only the first matching item is removed.
        int index = items.indexOf(item);
        if (index == -1) {
            return -1;
        }
        items.remove(index);
        notifyItemRemoved(index);
        return index;
    }

    /**
     * set items
     *
     * @param list the items
     */
    public void setItems(List<T> list) {
        items.clear();
        if (list != null) {
            // Elements are added as given, so nulls inside list are not filtered as insertItem
            // does.
            items.addAll(list);
        }
        // Every position may have changed, so a full refresh is signalled.
        notifyDataSetChanged();
    }

    /**
     * get items
     *
     * @return a copy of item list
     */
    public List<T> getItems() {
        // A copy, so callers cannot change the list without the adapter notifying.
        return new ArrayList<>(items);
    }

    /**
     * item listener
     */
    public interface ItemListener {
    }
}
