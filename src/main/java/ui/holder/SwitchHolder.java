/*
 * Renders an Option as a label and a switch. Flipping the switch calls the option's action with
 * the new state and then stores that state on the option. The listener is removed before
 * setChecked, so restoring the bound state on a recycled holder does not fire the previous
 * option's listener. Non-Option data hides the row.
 */
package ui.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import app.data.BooleanCallback;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.settings3.Option;
import app.ui2.BaseViewHolder;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

public class SwitchHolder extends BaseViewHolder<Object> {

    private final SwitchCompat m_switchCompat;
    private final TextView m_tvMediaData;
    private final View m_vDivider;
    private final Context m_context;

    /**
     * Compared by the switch listener to skip events once the holder shows another position.
     */
    private int m_position;
    private int m_bindCount;

    public static class Factory implements MovableItemAdapter.ViewHolderFactory<SwitchHolder> {
        private final Context m_context;
        public Factory(Context context) {
            m_context = context;
        }
        @Override
        public SwitchHolder createViewHolder(ViewGroup parent) {
            return new SwitchHolder(m_context, parent, LayoutRes.view_holder_switch);
        }
    }

    public SwitchHolder(@NonNull Context context, @NonNull ViewGroup parent, int id) {
        super(context, parent, id);
        m_context = context;

        m_tvMediaData = view.findViewById(ViewIds.tv_data);
        m_switchCompat = view.findViewById(ViewIds.sc_data);
        m_vDivider = view.findViewById(ViewIds.v_divider);
    }

    @Override
    public void bind(Object data, int position) {

        m_position = position;
        ++m_bindCount;

        final Option option = data instanceof Option ? (Option) data : null;
        if (option != null) {
            // The value text replaces the label whenever the option has one.
            if (option.hasValue()) {
                m_tvMediaData.setText(option.getValue());
            } else {
                m_tvMediaData.setText(option.getLabel());
            }
            // region ui
            m_tvMediaData.setVisibility(View.VISIBLE);
            m_switchCompat.setVisibility(View.VISIBLE);
            m_switchCompat.setOnCheckedChangeListener(null);
            m_switchCompat.setChecked(option.isChecked());
            m_switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean checked) {
                    // A listener from an earlier binding at another position returns without
                    // touching its option.
                    if (position != m_position) {
                        return;
                    }
                    // Only a real change calls the action, so setting the same state again is a
                    // no-op. The callback runs before setChecked, so it still sees the old state
                    // on the option.
                    if (option.isChecked() != checked) {
                        final BooleanCallback callback = option.getAction();
                        if (callback != null) {
                            callback.onChanged(checked);
                        }
                        option.setChecked(checked);
                    }
                }
            });
            // endregion

            // region divider
            int itemCount = adapter != null ? adapter.getItemCount() : -1;
            // The divider is hidden on the last row; without an adapter, itemCount is -1 and it
            // stays visible.
            m_vDivider.setVisibility(itemCount > 0 && position == itemCount - 1 ? View.GONE : View.VISIBLE);
            // endregion

        } else {
            // Non-Option data hides the label, switch and divider, and makes the row inert.
            m_tvMediaData.setVisibility(View.GONE);
            m_switchCompat.setVisibility(View.GONE);
            m_vDivider.setVisibility(View.GONE);
            view.setOnClickListener(null);
            view.setClickable(false);
        }
    }
}
