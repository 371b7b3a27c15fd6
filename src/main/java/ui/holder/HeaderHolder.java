/*
 * Binds a Counter as a section header row: the text comes from getValue when hasValue is true,
 * else from getLabel, and the background comes from getMinimum as a drawable resource or is
 * transparent. The text color comes from getMaximum as a color resource, else from the theme's
 * section title color attribute. The nested factory inflates view_holder_header for the adapter.
 */
package ui.holder;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.log.UiUtils;
import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.settings3.Counter;
import app.ui2.BaseViewHolder;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

public class HeaderHolder extends BaseViewHolder<Object> {
	private final Context context;
	private final TextView textView;
	private final View divider;

	public HeaderHolder(Context context, ViewGroup parent, int layoutId) {
		super(context, parent, layoutId);
		this.context = context;
		textView = view.findViewById(ViewIds.tv_data);
		divider = view.findViewById(ViewIds.v_divider);
	}

	@Override
	public void bind(Object data, int position) {
		Counter counter = data instanceof Counter ? (Counter) data : null;
		if ((counter != null) && counter.isEnabled()) {
			if (counter.hasValue()) {
				textView.setText(counter.getValue());
			} else {
				textView.setText(counter.getLabel());
			}
			textView.setVisibility(View.VISIBLE);
			if (counter.hasMinimum()) {
				// getMinimum is used as a drawable resource id, not as a number.
				view.setBackgroundResource(counter.getMinimum());
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
			if (counter.hasMaximum()) {
				// getMaximum is used as a color resource id and resolved through the context.
				textView.setTextColor(ContextCompat.getColor(context, counter.getMaximum()));
			} else {
				textView.setTextColor(UiUtils.resolveColorAttr(context, AttributeIds.settingSectionTitleFontColor));
			}
			// With 4 items the divider hides only at position 3; with no adapter or an empty list
			// it always shows.
			int count = adapter != null ? adapter.getItemCount() : -1;
			divider.setVisibility(count <= 0 || position != count - 1 ? View.VISIBLE : View.GONE);
		} else {
			textView.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}
	}

	public static class HeaderHolderFactory implements MovableItemAdapter.ViewHolderFactory<HeaderHolder> {
		private final Context context;

		public HeaderHolderFactory(Context context) {
			this.context = context;
		}

		@Override
		public HeaderHolder createViewHolder(ViewGroup parent) {
			return new HeaderHolder(context, parent, LayoutRes.view_holder_header);
		}
	}
}
