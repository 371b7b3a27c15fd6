/*
 * Backs a RecyclerView with a list whose items can be dragged to new positions, and builds every
 * holder from a single factory. moveItem swaps two entries in place and notifies the view.
 * lastMovedFrom and lastMovedTo record where the current chain of moves started and where it is
 * now, until clearLastMove resets both. Bound holders receive this adapter, and they are told when
 * their views attach to or detach from the window. The attached RecyclerView is held weakly, and
 * fast-scroll section names come from an optional provider.
 */
package com.drataro.upnpcontroller.widget;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import app.drag.DraggableAdapter;
import app.ui2.BaseViewHolder;

/*
 * A simple implementation of an adapter that allows for items to be moved.
 */
public class MovableItemAdapter<T, VH extends BaseViewHolder<T>>
        extends RecyclerView.Adapter<VH>
        implements DraggableAdapter, FastScrollRecyclerView.SectionedAdapter {

    public interface ViewHolderFactory<VH> {
        public VH createViewHolder(ViewGroup parent);
    }

    /**
     * Shared with the caller: when it is non-null, setItems clears and refills this same list
     * instead of replacing it.
     */
    public ArrayList<T> items;

    /**
     * Position where the current chain of moves began, or NO_POSITION when no move is being
     * tracked.
     */
    public int lastMovedFrom = RecyclerView.NO_POSITION;

    public int lastMovedTo = RecyclerView.NO_POSITION;

    public FastScrollRecyclerView.SectionedAdapter sectionNameProvider;

    public WeakReference<RecyclerView> recyclerViewRef;

    public ViewHolderFactory<VH> viewHolderFactory;

    public MovableItemAdapter(ArrayList<T> items, ViewHolderFactory<VH> factory) {
        this.items = items;
        this.viewHolderFactory = factory;
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        String name = null;
        if (sectionNameProvider != null) {
            name = sectionNameProvider.getSectionName(position);
        }

        // Falls back to an empty string when there is no provider or it returns null, so the
        // @NonNull result holds.
        return name == null ? "" : name;
    }

    @Override
    public int getLastMovedTo() {
        return lastMovedTo;
    }

    @Override
    public int getLastMovedFrom() {
        return lastMovedFrom;
    }

    // Needs to be called when the adapter should stop tracking where items have been dropped.
    @Override
    public void clearLastMove() {
        lastMovedFrom = RecyclerView.NO_POSITION;
        lastMovedTo = RecyclerView.NO_POSITION;
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        // A null list or any out-of-range position makes the move a silent no-op, with no
        // notification.
        if (items == null || fromPosition < 0 || fromPosition >= items.size() || toPosition < 0 || toPosition >= items.size()) {
            return;
        }

        // Only the two entries change places; items between them keep their positions.
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // If an item has been moved more than once before an animation has finished, we want to
        // track its original position and its most recent position.
        if (fromPosition != lastMovedTo) {
            // A move that does not start where the last one ended begins a new chain.
            lastMovedFrom = fromPosition;
            lastMovedTo = toPosition;
        } else {
            // This move continues the same chain: for example, 2→3 then 3→4 keeps lastMovedFrom at
            // 2 and sets lastMovedTo to 4.
            lastMovedTo = toPosition;
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public RecyclerView getRecyclerView() {
        // Returns null when the adapter was never attached, was detached, or the view has been
        // collected.
        return (recyclerViewRef != null) ? recyclerViewRef.get() : null;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every view type gets the same factory here; a null factory fails with a
        // NullPointerException.
        return viewHolderFactory.createViewHolder(parent);
    }

    @Override
    public void onViewAttachedToWindow(VH holder) {
        // The holder is given this adapter before the base class handles the attach.
        holder.attachAdapter(this);

        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(VH holder) {
        holder.detachAdapter(this);
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        if (items == null) {
            return;
        }

        T item = items.get(position);

        holder.setAdapter(this);
        holder.bind(item, position);
    }

    public void setSectionNameProvider(FastScrollRecyclerView.SectionedAdapter provider) {
        sectionNameProvider = provider;
    }

    public void setItems(ArrayList<T> items) {
        // Passing the list already held skips the copy but still refreshes the view below.
        if (this.items != items) {
            if (this.items != null) {
                // A null argument leaves the held list empty rather than null; the list is adopted
                // as is only when none was held.
                this.items.clear();

                if (items != null) {
                    this.items.addAll(items);
                }
            }
            else {
                this.items = items;
            }
        }

        // Runs in every branch, including when the same list is passed again.
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // A new reference is created only when the view differs from the one already held.
        if (recyclerViewRef == null || recyclerViewRef.get() != recyclerView) {
            recyclerViewRef = new WeakReference<>(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Clears the reference only if it points at the view being detached, so detaching another
        // view keeps it.
        if (recyclerViewRef != null && recyclerViewRef.get() == recyclerView) {
            recyclerViewRef = null;
        }
    }
}
