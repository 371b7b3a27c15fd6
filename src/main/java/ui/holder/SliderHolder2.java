/*
 * Binds a ProgressConfig to two stacked SeekBars: the primary one takes touch input over
 * 0..max-min offset by min, while the disabled background one is redrawn through updateSeekBar to
 * fill from zero. Listeners capture the position and bindToken and ignore events once the holder
 * is rebound. A drag calls getFormatter with true at its start, reports each value to getStyle
 * while it lasts, and at its end reports currentValue to getTooltip and then calls getFormatter
 * with false. The value text is shown either above or beside the bar, following getPosition.
 */
package ui.holder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.data.BooleanCallback;
import app.data.IntCallback;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.settings3.ProgressConfig;
import app.ui2.BaseViewHolder;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

public class SliderHolder2 extends BaseViewHolder<Object> {
	private final Context context;
	private final SeekBar primarySeekBar;
	private final SeekBar backgroundSeekBar;
	private final TextView valueText;
	private final TextView topValueText;
	private final View divider;
	private int boundPosition;
	private int bindToken;
	/**
	 * Holds the bound position during a drag and -1 otherwise; getStyle is called only while it
	 * matches.
	 */
	private int trackingPosition = -1;
	/**
	 * Latest value in the config's units, reported to getTooltip when a drag stops.
	 */
	private int currentValue;

	public SliderHolder2(Context context, ViewGroup parent, int layoutId) {
		super(context, parent, layoutId);
		this.context = context;
		primarySeekBar = view.findViewById(ViewIds.sb_data);
		backgroundSeekBar = view.findViewById(ViewIds.sb_data_background);
		valueText = view.findViewById(ViewIds.tv_data);
		topValueText = view.findViewById(ViewIds.tv_data_top);
		divider = view.findViewById(ViewIds.v_divider);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void bind(Object data, int position) {
		boundPosition = position;
		final int bindToken = ++this.bindToken;
		ProgressConfig config = data instanceof ProgressConfig ? (ProgressConfig) data : null;
		if (config != null) {
			final int min = config.getMin();
			final int max = config.getMax();
			int progress = config.getProgress();
			final boolean active = config.isIndeterminate();
			String valueString = config.formatValue(progress);
			currentValue = progress;
			valueText.setText(valueString);
			topValueText.setText(valueString);
			backgroundSeekBar.setEnabled(false);
			updateSeekBar(backgroundSeekBar, progress, max, min);
			// Example: min -10, max 10, progress 3 gives max 20 and progress 13; max is kept at
			// least 1 and progress at least 0 when the range is empty or progress is below min.
			primarySeekBar.setMax(Math.max(1, max - min));
			primarySeekBar.setProgress(Math.max(0, progress - min));
			// Input is accepted only when isIndeterminate returns true and max exceeds min.
			primarySeekBar.setEnabled(active && (max > min));
			primarySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && (boundPosition == position) && (bindToken == SliderHolder2.this.bindToken)) {
						final IntCallback callback = config.getStyle();
						// Converts back to config units, e.g. 13 + (-10) = 3.
						int newValue = progress + min;
						currentValue = newValue;
						updateSeekBar(backgroundSeekBar, newValue, max, min);
						// Changes with fromUser true but without a tracked drag still update the
						// bar and texts but skip getStyle.
						if ((callback != null) && (trackingPosition == boundPosition)) {
							callback.onValue(newValue);
						}
						valueText.setText(config.formatValue(newValue));
						topValueText.setText(config.formatValue(newValue));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					if ((boundPosition == position) && (bindToken == SliderHolder2.this.bindToken)) {
						trackingPosition = boundPosition;
						BooleanCallback cb = config.getFormatter();
						if (cb != null) {
							cb.onChanged(true);
						}
					}
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if ((boundPosition == position) && (bindToken == SliderHolder2.this.bindToken)) {
						// Cleared before the callbacks so any change they trigger is not reported
						// through getStyle.
						trackingPosition = -1;
						IntCallback cb = config.getTooltip();
						if (cb != null) {
							cb.onValue(currentValue);
						}
						BooleanCallback a = config.getFormatter();
						if (a != null) {
							a.onChanged(false);
						}
					}
				}
			});
			primarySeekBar.setVisibility(View.VISIBLE);
			if (config.getPosition() == ProgressConfig.ProgressPosition.SHOW_PROGRESS_ON_TOP) {
				topValueText.setVisibility(View.VISIBLE);
				valueText.setVisibility(View.GONE);
			} else {
				valueText.setVisibility(View.VISIBLE);
				topValueText.setVisibility(View.GONE);
			}
			int count = adapter != null ? adapter.getItemCount() : -1;
			divider.setVisibility(count <= 0 || position != count - 1 ? View.VISIBLE : View.GONE);
		} else {
			primarySeekBar.setVisibility(View.GONE);
			valueText.setVisibility(View.GONE);
			topValueText.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}
	}

	// Draws the value relative to zero when the range contains zero.
	public final void updateSeekBar(SeekBar seekBar, int value, int maxLimit, int minLimit) {
		if (seekBar == null) {
			return;
		}
		// An empty or inverted range shows a bar of 100 with nothing filled.
		if (maxLimit <= minLimit) {
			seekBar.setMax(100);
			seekBar.setProgress(0);
			seekBar.setSecondaryProgress(0);
			return;
		}
		seekBar.setMax(maxLimit - minLimit);
		// Clamps into the range, then shifts so min maps to 0.
		int clamped = Math.min(Math.max(minLimit, value), maxLimit);
		int normalized = clamped - minLimit;
		// Example min -10, max 10: value 5 gives normalized 15, so secondary is 10 and progress
		// 15; value -4 gives normalized 6, so progress is 10 and secondary 6, filling between zero
		// and the value. For min 20, max 80, value 50, progress is 30 with no secondary.
		boolean crossesZero = (maxLimit >= 0) && (minLimit <= 0);
		if (crossesZero) {
			int zeroOffset = -minLimit;
			if (normalized > zeroOffset) {
				seekBar.setSecondaryProgress(zeroOffset);
				seekBar.setProgress(normalized);
			} else {
				seekBar.setProgress(zeroOffset);
				seekBar.setSecondaryProgress(normalized);
			}
		} else {
			seekBar.setSecondaryProgress(0);
			seekBar.setProgress(normalized);
		}
	}

	/**
	 * Creates holders inflated from view_holder_two_side_slider_bar.
	 */
	public static class SliderHolderFactory implements MovableItemAdapter.ViewHolderFactory<SliderHolder2> {
		private final Context context;

		public SliderHolderFactory(Context context) {
			this.context = context;
		}

		@Override
		public SliderHolder2 createViewHolder(ViewGroup parent) {
			return new SliderHolder2(context, parent, LayoutRes.view_holder_two_side_slider_bar);
		}
	}
}
