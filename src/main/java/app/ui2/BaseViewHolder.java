/*
 * Abstract RecyclerView view holder that inflates or wraps an item view, remembers its adapter,
 * and gives subclasses lifecycle hooks plus an abstract bind for filling the view from one model.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

abstract public class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    public RecyclerView.Adapter<?> adapter = null;
    public View view;

    public BaseViewHolder(Context context, ViewGroup parent, int layout) {
        this(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    public void attachAdapter(RecyclerView.Adapter<?> adapter) {
        this.adapter = adapter;
        onAttached();
    }

    /**
     * Unlike attachAdapter, this only stores the adapter and calls no hook.
     */
    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        this.adapter = adapter;
    }

    /**
     * The argument is ignored; the adapter is cleared, then onDetached runs before onRecycled.
     */
    public void detachAdapter(RecyclerView.Adapter<?> adapter) {
        this.adapter = null;
        onDetached();
        onRecycled();
    }

    public BaseViewHolder(View view) {
        super(view);
        this.view = view;
    }

    abstract public void bind(T model, int position);

    public void onAttached() {}
    public void onRecycled() {}
    public void onDetached() {}
}
