/*
 * Renders a seek-bar row from a ProgressConfig. It maps the config's min to max range onto the
 * SeekBar's zero-based range and shows the formatted value either above the bar or in the normal
 * spot. The listener made in bind captures the position and bind count, and it ignores events once
 * the holder has been rebound. During a drag, m_pendingValue holds the position, so the getStyle
 * callback receives user values only while tracking. The getFormatter callback hears true on start
 * and false on stop, and the getTooltip callback receives the last value on release.
 */
package ui.holder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import app.data.BooleanCallback;
import app.data.IntCallback;
import app.log.UiUtils;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.settings3.ProgressConfig;
import app.ui2.BaseViewHolder;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

public class SliderHolder extends BaseViewHolder<Object> {

    private final SeekBar m_seekBar;
    private final TextView m_mediaProgressHour;
    private final TextView m_tvMediaTopHour;
    private final View m_vDivider;

    private final Context m_context;

    /**
     * Position and count captured by each listener to tell whether it still belongs to the current
     * binding.
     */
    private int m_position;
    private int m_bindCount;
    /**
     * -1 means no drag is in progress; during a drag it holds the bound position.
     */
    private int m_pendingValue = -1;
    /**
     * Latest value in config units, i.e. with min added back, reported when tracking stops.
     */
    private int m_progress;

    public static class Factory implements MovableItemAdapter.ViewHolderFactory<SliderHolder> {
        private final Context m_context;
        public Factory(Context context) {
            m_context = context;
        }
        @Override
        public SliderHolder createViewHolder(ViewGroup parent) {
            return new SliderHolder(m_context, parent, LayoutRes.view_holder_slider_bar);
        }
    }

    public SliderHolder(@NonNull Context context, @NonNull ViewGroup parent, int id) {
        super(context, parent, id);
        m_context = context;

        m_seekBar = view.findViewById(ViewIds.sb_data);
        m_mediaProgressHour = view.findViewById(ViewIds.tv_data);
        m_tvMediaTopHour = view.findViewById(ViewIds.tv_data_top);
        m_vDivider = view.findViewById(ViewIds.v_divider);
    }

    @Override
    public void bind(Object data, int position) {

        m_position = position;
        // Incremented before the type check, so even a non-ProgressConfig bind invalidates
        // listeners from earlier bindings.
        ++m_bindCount;

        if (data instanceof ProgressConfig) {
            final ProgressConfig config = (ProgressConfig) data;

            final int bindId = m_bindCount;

            final int min = config.getMin();
            final int max = config.getMax();
            final int value = config.getProgress();
            final boolean canChange = config.isIndeterminate();

            // The same formatted text goes to both labels; which one is visible is chosen below.
            final String changeValue = config.formatValue(value);
            m_progress = value;
            m_mediaProgressHour.setText(changeValue);
            m_tvMediaTopHour.setText(changeValue);

            // region ui
            if (config.hasRange()) {
                // getLeftIndex is resolved as a theme attribute; if it is negative or resolves to
                // nothing, getRightIndex is used directly as a drawable id. A null drawable leaves
                // the current one in place.
                int ret = -1;
                final int leftIndex = config.getLeftIndex(canChange);
                if (leftIndex >= 0) {
                    ret = UiUtils.resolveResourceId(m_context, leftIndex);
                }
                ret = ret >= 0 ? ret : config.getRightIndex(canChange);
                Drawable drawable = null;
                if (ret >= 0) {
                    drawable = ResourcesCompat.getDrawable(m_context.getResources(), ret, m_context.getTheme());
                }
                if (drawable != null) {
                    m_seekBar.setProgressDrawable(drawable);
                }
            } else  {
                // Without a range, a bar that cannot change is dimmed to 30% opacity.
                if (!canChange) {
                    m_seekBar.setAlpha(0.3f);
                } else {
                    m_seekBar.setAlpha(1f);
                }
            }
            // Example: min 10, max 50, value 30 gives bar max 40 and progress 20. When max equals
            // min, the bar max becomes 1 and the bar is disabled; a value below min clamps to 0.
            m_seekBar.setMax(Math.max(1, max - min));
            m_seekBar.setProgress(Math.max(0, value - min));
            m_seekBar.setEnabled(canChange && max > min);
            // setProgress ran before this listener was attached, so that change reached the
            // previous listener with fromUser false and was ignored.
            m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Drops programmatic changes and events arriving through a listener from an
                    // earlier binding.
                    if (!fromUser
                            || m_position != position
                            || m_bindCount != bindId) {
                        return;
                    }
                    final IntCallback callback = config.getStyle();
                    // Converts back to config units: progress 20 plus min 10 gives 30.
                    final int target = progress + min;
                    m_progress = target;
                    // Live updates go out only between start and stop of tracking, when
                    // m_pendingValue equals the position.
                    if (callback != null && m_pendingValue == m_position) {
                        callback.onChanged(target);
                    }
                    m_mediaProgressHour.setText(config.formatValue(target));
                    m_tvMediaTopHour.setText(config.formatValue(target));
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (m_position == position
                            && m_bindCount == bindId) {
                        // Marks the drag as active for this position, enabling live callbacks in
                        // onProgressChanged.
                        m_pendingValue = m_position;
                        final BooleanCallback callback = config.getFormatter();
                        if (callback != null) {
                            callback.onChanged(true);
                        }
                    }
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (m_position != position
                            || m_bindCount != bindId) {
                        return;
                    }
                    // The drag marker is cleared before the callbacks run.
                    m_pendingValue = -1;
                    final IntCallback callback = config.getTooltip();
                    if (callback != null) {
                        // Reports m_progress, the last dragged value, or the bound value if the
                        // thumb never moved.
                        callback.onChanged(m_progress);
                    }
                    final BooleanCallback formatterCallback = config.getFormatter();
                    if (formatterCallback != null) {
                        formatterCallback.onChanged(false);
                    }
                }
            });
            m_seekBar.setVisibility(View.VISIBLE);
            // Only one of the two value labels is shown, chosen by the configured position.
            if (config.getPosition() == ProgressConfig.ProgressPosition.SHOW_PROGRESS_ON_TOP) {
                m_tvMediaTopHour.setVisibility(View.VISIBLE);
                m_mediaProgressHour.setVisibility(View.GONE);
            } else {
                m_mediaProgressHour.setVisibility(View.VISIBLE);
                m_tvMediaTopHour.setVisibility(View.GONE);
            }
            // endregion

            // region divider
            int itemCount = adapter != null ? adapter.getItemCount() : -1;
            // The divider is hidden on the last row; without an adapter, itemCount is -1 and it
            // stays visible.
            m_vDivider.setVisibility(itemCount > 0 && position == itemCount - 1 ? View.GONE : View.VISIBLE);
            // endregion

        } else {
            // Non-ProgressConfig data hides the bar, both labels and the divider.
            m_seekBar.setVisibility(View.GONE);
            m_mediaProgressHour.setVisibility(View.GONE);
            m_tvMediaTopHour.setVisibility(View.GONE);
            m_vDivider.setVisibility(View.GONE);
        }

    }
}
