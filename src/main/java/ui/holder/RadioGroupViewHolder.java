/*
 * Turns one choice setting into a single row of radio cells. bind takes a ChoicePreference
 * directly, or calls next() on a ChoiceQueue to get one, then builds the label strings and
 * installs a nested MovableItemAdapter of RadioItemViewHolder cells with a GridLayoutManager whose
 * span equals the option count. One anonymous RadioCallback is shared by all cells and reads and
 * writes selectedIndex, pendingIndex and multiSelect on this holder. updateCount numbers each bind
 * so that, when multiSelect is off, selections from an older binding's callback are dropped. A
 * selection refreshes the nested list and applies the chosen option to the preference 100 ms
 * later.
 */
package ui.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.Dimens;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.settings3.ChoicePreference;
import app.settings3.ChoiceQueue;
import app.ui2.BaseViewHolder;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

import java.util.ArrayList;

// 설정 조각 하나 안에서 쓰는 라디오 버튼 그룹 UI 묶음입니다.
public class RadioGroupViewHolder extends BaseViewHolder<Object> {

    public final Context context;

    public final RecyclerView subList;
    public final View divider;

    /**
     * Increases by one on every bind; each callback captures the value current when it was built.
     */
    public int updateCount;

    /**
     * Set from choice.isEnabled() on each bind; it switches on press tracking and the highlighted
     * style of the selected cell.
     */
    public boolean multiSelect;
    public ArrayList<Object> items;
    /**
     * Position of the selected option within items, shared by every cell through the callback.
     */
    public int selectedIndex = 0;
    /**
     * Index of the cell currently being pressed, or -1 when no press is in progress.
     */
    public int pendingIndex = -1;

    // UI 구조를 초기화하거나 이어받습니다.
    public RadioGroupViewHolder(Context context, ViewGroup viewGroup, int viewType) {
        super(context, viewGroup, viewType);

        this.context = context;

        subList = view.findViewById(ViewIds.rv_sub_data);
        divider = view.findViewById(ViewIds.v_divider);
    }

    @Override
    // 받은 설정 값으로 라디오 버튼 목록을 구성합니다.
    public void bind(Object setting, int index) {
        final int currentUpdateCount = ++updateCount;

        // Cleared on rebind so that a press begun under the previous binding cannot block cells in
        // the new one.
        pendingIndex = -1;

        final ChoicePreference choice;
        if (setting instanceof ChoiceQueue) {
            final ChoiceQueue choiceQueue = (ChoiceQueue) setting;
            // next() is called on every bind, so binding the same queue again uses whatever next()
            // returns at that point.
            choice = choiceQueue.next();
        } else if (setting instanceof ChoicePreference) {
            choice = (ChoicePreference) setting;
        } else {
            choice = null;
        }

        // A missing or invisible choice collapses the row and leaves the nested adapter as it was.
        if (choice == null || !choice.isVisible()) {
            subList.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            return;
        }

        this.multiSelect = choice.isEnabled();

        final float textSize;
        // The choice's scale, when present, replaces the dimension resource; getDimension returns
        // pixels, which matches getTextSizePx.
        if (choice.getScale() != null) {
            textSize = choice.getScale();
        } else {
            textSize = context.getResources().getDimension(Dimens.setting_radio_text_size);
        }

        int optionCount = choice.size();
        // With zero or a negative number of options there are no cells to show, so the row is
        // hidden.
        if (optionCount <= 0) {
            subList.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            return;
        }

        items = choice.getOptions(optionCount);

        // If fewer options come back than size() reports, bind returns here and leaves the
        // visibility and adapter as they were.
        if (null == items || items.size() < optionCount) {
            return;
        }

        Object selectedItem = choice.getValue();

        // indexOf returns -1 when the current value is not among the options, and max clamps that
        // to 0, so the first cell is selected. For options [A, B, C] and value D, selectedIndex
        // becomes 0.
        selectedIndex = Math.max(items.indexOf(selectedItem), 0);

        final RadioItemViewHolder.RadioCallback callback = new RadioItemViewHolder.RadioCallback() {
            @Override
            public float getTextSizePx() {
                return textSize;
            }

            @Override
            public boolean isMultiSelect() {
                return multiSelect;
            }

            @Override
            public int getSelectedIndex() {
                return selectedIndex;
            }

            @Override
            public int getCount() {
                return optionCount;
            }

            @Override
            public void select(int selected) {
                // Drops calls from a callback built by an earlier bind while multiSelect is off.
                // Example: a callback captured 3, the holder was rebound so updateCount is now 4,
                // and its select call returns here.
                if (currentUpdateCount != updateCount && false == multiSelect) {
                    return;
                }

                // Tapping the cell that is already selected changes nothing and does not apply the
                // value again.
                if (selected == selectedIndex) {
                    return;
                }

                selectedIndex = selected;

                final RecyclerView.Adapter<?> adapter = subList.getAdapter();

                if (adapter != null) {
                    // Rebinds every cell so each one reads the new selectedIndex and restyles
                    // itself.
                    adapter.notifyDataSetChanged();
                }

                // Guards the lookup in case selected is past the end of the list.
                if (selected < items.size()) {
                    final Object selectedItem = items.get(selected);

                    // The choice and the chosen item are captured, so the value is applied 100 ms
                    // later even if the holder is rebound in the meantime.
                    subList.postDelayed(() -> choice.apply(selectedItem), 100L);
                }
            }

            @Override
            public boolean canPress(int pressIndex) {
                // Only in multiSelect mode is a press allowed, and then only for one cell at a
                // time. A press on cell 2 sets pendingIndex to 2; a press on cell 3 during it gets
                // false, so the cell consumes that touch and no click follows.
                if (multiSelect) {
                    if (pendingIndex == -1 || pendingIndex == pressIndex) {
                        pendingIndex = pressIndex;
                        return true;
                    }
                }
                return false; // 처리 안 함
            }

            @Override
            public void releasePress(int pressIndex) {
                // Only the cell that holds the press can release it, so an ending touch on another
                // cell leaves pendingIndex unchanged.
                if (pendingIndex == pressIndex) {
                    pendingIndex = -1; // 초기화
                }
            }
        };

        final ArrayList<String> optionList = new ArrayList<>();

        for (int i = 0; i < optionCount; i++) {
            // Labels come from string resource ids when the choice has them, otherwise from its
            // plain label array; either array must hold at least optionCount entries.
            if (choice.hasIndices()) {
                optionList.add(context.getString(choice.indices[i]));
            } else {
                optionList.add(choice.labels[i]);
            }
        }

        // A new nested adapter is installed on every bind, built with the callback created just
        // above.
        subList.setAdapter(new MovableItemAdapter<>(optionList, new RadioItemViewHolder.RadioItemFactory(context, callback)));
        // Using the option count as the span puts all options side by side in one row.
        subList.setLayoutManager(new GridLayoutManager(context, optionCount));

        subList.setVisibility(View.VISIBLE);
        // The divider is hidden only when this holder's position equals optionCount - 1; with 3
        // options that means position 2.
        divider.setVisibility(((optionCount > 0 && index == optionCount - 1)) ? View.GONE : View.VISIBLE);
    }

    // ViewHolder 를 만드는 팩토리입니다.
    public static class RadioGroupFactory implements MovableItemAdapter.ViewHolderFactory<RadioGroupViewHolder> {

        public final Context context;

        // UI 구조를 초기화하거나 이어받습니다.
        public RadioGroupFactory(Context context) {
            this.context = context;
        }

        @Override
        // 화면 조각을 생성한 뒤 구성합니다.
        public RadioGroupViewHolder createViewHolder(ViewGroup parent) {
            return new RadioGroupViewHolder(context, parent, LayoutRes.view_holder_radio);
        }
    }
}
