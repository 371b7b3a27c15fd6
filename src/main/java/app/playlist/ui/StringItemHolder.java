/*
 * Renders a String as a text row, with extra behaviour enabled by which extra interfaces the
 * single ClickListener callback also implements. LongClickListener adds long-press handling,
 * HighlightChecker switches the background and text colours, and Selectable shows a cover view
 * while the row is pressed. The divider is hidden on the last row when an adapter is attached, and
 * a nested factory creates holders that share one context and callback.
 */
package app.playlist.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.log.UiUtils;

import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.ViewIds;

import app.ui2.BaseViewHolder;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

public class StringItemHolder extends BaseViewHolder<String> {

    /**
     * These interfaces are optional capabilities: bind detects them on the callback with
     * instanceof.
     */
    public interface ClickListener {
        void onItemClick(String data, int position);
    }
    public interface LongClickListener {
        void onItemLongClick(String data, int position);
    }
    public interface HighlightChecker {
        boolean isHighlighted(String data, int position);
    }
    public interface Selectable {
        boolean isSelected(int position);
        void release(int position);
    }
    public final ClickListener callback;
    public final TextView textView;
    public final Context context;
    public final View divider;
    public final View coverView;

    public StringItemHolder(Context context, ClickListener callback, ViewGroup parent, int viewId) {
        super(context, parent, viewId);
        this.context = context;
        this.callback = callback;
        textView = view.findViewById(ViewIds.tv_data);
        divider = view.findViewById(ViewIds.v_divider);
        coverView = view.findViewById(ViewIds.v_cover);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void bind(String data, int position) {
        textView.setText(data);
        view.setOnClickListener(v -> handleClick(data, position, v));
        // A long-click listener is installed only when the callback implements LongClickListener,
        // which handleLongClick's cast depends on.
        if (callback instanceof LongClickListener) {
            view.setOnLongClickListener(v -> handleLongClick(data, position, v));
        }
        ClickListener callbackExt = callback;
        if (callbackExt instanceof HighlightChecker) {
            // in some case text is in selected looking mode
            boolean highlighted = ((HighlightChecker)callbackExt).isHighlighted(data, position);
            // Background and text colours are resolved from theme attributes, not fixed resources.
            final int bkColorRes = highlighted ? AttributeIds.selectedCellColor : AttributeIds.itemCellColorBk;
            textView.setBackgroundResource(UiUtils.resolveResourceId(context, bkColorRes));
            // The text colour changes only when the theme's support_high_light_text_color boolean
            // is true.
            if (UiUtils.resolveBooleanAttr(context, AttributeIds.support_high_light_text_color)) {
                final int textColorRes = highlighted ? AttributeIds.general_high_light_text_color : AttributeIds.settingCellTextFontColor;
                textView.setTextColor(UiUtils.resolveColorStateList(context, textColorRes));
            }
        }
        if (callbackExt instanceof Selectable) {
            Selectable selectable = (Selectable)callbackExt;
            view.setOnTouchListener((v, ev) -> handleTouch(selectable, position, v, ev)); // selectable
        }
        // divider
        final int itemCount = adapter != null ? adapter.getItemCount() : -1;
        // With no adapter, itemCount is -1, so no row counts as last. Example: with 5 items,
        // position 4 hides the divider.
        final boolean isLast = itemCount > 0 && (position == itemCount - 1);
        divider.setVisibility(isLast ? View.GONE : View.VISIBLE);
    }

    /**
     * A null callback makes a click do nothing.
     */
    private void handleClick(String data, int position, View v) {
        if (callback != null) { callback.onItemClick(data, position); }
    }
    /**
     * Returns true so the long press is consumed.
     */
    private boolean handleLongClick(String data, int position, View v) {
        ((LongClickListener)callback).onItemLongClick(data, position);
        return true;
    }
    /**
     * On ACTION_DOWN, an unselected row hides the cover and returns true, which consumes the touch
     * so no click follows. A selected row shows the cover and lets the event through. Up, cancel
     * or outside releases the selection and hides the cover.
     */
    private boolean handleTouch(Selectable selectable, int position, View v, MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if(!selectable.isSelected(position)) {
                coverView.setVisibility(View.GONE);
                return true;
            }
            coverView.setVisibility(View.VISIBLE);
        } else if(MotionEvent.ACTION_UP == ev.getAction() || MotionEvent.ACTION_CANCEL == ev.getAction() || MotionEvent.ACTION_OUTSIDE == ev.getAction()) {
            selectable.release(position);
            coverView.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * Every holder this factory makes inflates view_holder_string and receives the same callback.
     */
    public static class StringItemHolderFactory implements MovableItemAdapter.ViewHolderFactory<StringItemHolder> {
        public final Context context;
        public final ClickListener callback;
        public StringItemHolderFactory(Context context, ClickListener callback) {
            this.context = context;
            this.callback = callback;
        }
        @Override
        public StringItemHolder createViewHolder(ViewGroup parent) {
            return new StringItemHolder(context, callback, parent, LayoutRes.view_holder_string);
        }
    }
}
