/*
 * Shows one radio option as a cell inside the group's nested list. bind sets the label, sizes and
 * colours it from the shared RadioCallback, and installs click and touch listeners that report
 * back through that callback. A touch down asks canPress and consumes the touch when the answer is
 * false, which stops the click; up, cancel and outside end the press through releasePress.
 * clickToken rises on every bind so that only the listener from the latest bind can select.
 */
package ui.holder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.log.UiUtils;
import app.ui2.BaseViewHolder;

import com.drataro.upnpcontroller.widget.AutoResizeTextView;
import com.drataro.upnpcontroller.widget.MovableItemAdapter;

// 라디오 버튼 리스트에서 항목 하나를 보여주는 ViewHolder 조각입니다.
public class RadioItemViewHolder extends BaseViewHolder<String> {

    public final Context context;

    /**
     * Shared with the other cells of the same group; it owns the selection and press state.
     */
    public final RadioCallback callback;

    /**
     * Increases on every bind; each click listener captures the value current when it was set.
     */
    public int clickToken;

    public final TextView label;
    public final View divider;

    // UI 구조를 초기화하거나 이어받습니다.
    public RadioItemViewHolder(Context context, RadioCallback callback, ViewGroup viewGroup, int viewType) {
        super(context, viewGroup, viewType);

        this.context = context;
        this.callback = callback;

        divider = view.findViewById(ViewIds.v_divider);
        label = view.findViewById(ViewIds.tv_data);
    }

    // 사용자가 다른 항목을 누른 상황을 반영합니다.
    private void onChoiceClick(int token, int position, View v) {
        // A listener from an older bind of this holder carries an older token and is ignored.
        if (token != clickToken) {
            return;
        }
        callback.select(position);
    }

    // 사용자가 다른 항목을 누른 상황을 반영합니다.
    private boolean onCellTouch(int position, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Returning true consumes the touch, so when canPress refuses, the later click never
            // reaches onChoiceClick.
            return !callback.canPress(position);
        } else if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction() || MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            // Any end of the gesture frees the press, so the next touch can start a new one.
            callback.releasePress(position);
        }
        // Not consumed, so the view's normal click handling still runs.
        return false;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    // 항목 텍스트와 선택 상태를 화면에 표시합니다.
    public void bind(String text, int index) {
        label.setText(text);

        // The new token makes click listeners from earlier binds of this holder stale.
        final int token = ++clickToken;

        // Without a callback only the text is set; size, colour, listeners and divider are left
        // alone.
        if (null == callback) {
            return;
        }

        // A resizing label gets the size as its upper limit and may shrink below it; a plain
        // TextView is set to exactly that many pixels.
        if (label instanceof AutoResizeTextView) {
            ((AutoResizeTextView) label).setMaxTextSizePx(callback.getTextSizePx());
        } else {
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, callback.getTextSizePx());
        }

        // Only multiSelect mode gives the selected cell a highlight; in single-select mode it gets
        // the same colours as every other cell here.
        if (index == callback.getSelectedIndex()) {
            if (callback.isMultiSelect()) {
                label.setTextColor(UiUtils.resolveColorAttr(context, AttributeIds.settingRadioTextFontColor));
                label.setBackgroundColor(UiUtils.resolveColorAttr(context, AttributeIds.settingSelectedCellColor));
            } else {
                label.setTextColor(UiUtils.resolveColorStateList(context, AttributeIds.radioCellTextColor));
                // Background colour 0 is fully transparent, so a recycled cell loses any
                // highlight.
                label.setBackgroundColor(0);
            }
        } else {
            label.setTextColor(UiUtils.resolveColorStateList(context, AttributeIds.radioCellTextColor));
            label.setBackgroundColor(0);
        }

        // The position is captured at bind time, so the listeners report the index this cell was
        // bound with.
        view.setOnClickListener(v -> onChoiceClick(token, index, v));
        view.setOnTouchListener((v, e) -> onCellTouch(index, v, e));

        // The divider is hidden on the last option; with 3 options that is index 2.
        divider.setVisibility(index == callback.getCount() - 1 ? View.GONE : View.VISIBLE);
    }

    /**
     * Implemented by RadioGroupViewHolder, which shares one instance among all cells of a group.
     */
    public interface RadioCallback {
        float getTextSizePx();
        boolean isMultiSelect();
        int getSelectedIndex();
        int getCount();
        void select(int index);
        boolean canPress(int index);
        void releasePress(int index);
    }

    // ViewHolder 를 만드는 팩토리입니다.
    public static class RadioItemFactory implements MovableItemAdapter.ViewHolderFactory<RadioItemViewHolder> {

        public final Context context;
        public final RadioCallback callback;

        // UI 구조를 초기화하거나 이어받습니다.
        public RadioItemFactory(Context context, RadioCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        // 화면 조각을 생성한 뒤 구성합니다.
        public RadioItemViewHolder createViewHolder(ViewGroup parent) {
            // Each cell is built with the radio item layout.
            return new RadioItemViewHolder(context, callback, parent, LayoutRes.view_holder_radio_item);
        }
    }
}
