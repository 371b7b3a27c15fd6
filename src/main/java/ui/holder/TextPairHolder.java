/*
 * Binds a Message to a row with a title, a detail line and a next icon: the title comes from
 * getIconRes when hasIconRes is true, else getHeader, and the detail from getDuration when
 * present, else getBody. A non-null getAction makes the whole row clickable and shows the next
 * icon. The nested factory inflates view_holder_text_pair.
 */
package ui.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.settings3.Message;
import app.ui2.BaseViewHolder;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

public class TextPairHolder extends BaseViewHolder<Object> {
	private final Context context;
	private final TextView titleText;
	private final TextView detailText;
	private final ImageView nextIcon;
	private final View divider;

	public TextPairHolder(Context context, ViewGroup parent, int layoutId) {
		super(context, parent, layoutId);
		this.context = context;
		titleText = view.findViewById(ViewIds.tv_title);
		detailText = view.findViewById(ViewIds.tv_data);
		nextIcon = view.findViewById(ViewIds.iv_next_icon);
		divider = view.findViewById(ViewIds.v_divider);
	}

	@Override
	public void bind(Object data, int position) {
		Message message = data instanceof Message ? (Message) data : null;
		if (message != null) {
			if (message.hasIconRes()) {
				titleText.setText(message.getIconRes());
			} else {
				titleText.setText(message.getHeader());
			}
			if (message.hasDuration()) {
				detailText.setText(message.getDuration());
			} else {
				detailText.setText(message.getBody());
			}
			Runnable action = message.getAction();
			if (action != null) {
				// Setting a listener also makes the row clickable; the else branch resets
				// clickable because clearing the listener does not.
				view.setOnClickListener(c -> action.run());
				nextIcon.setVisibility(View.VISIBLE);
			} else {
				view.setOnClickListener(null);
				view.setClickable(false);
				nextIcon.setVisibility(View.GONE);
			}
			detailText.setVisibility(View.VISIBLE);
			titleText.setVisibility(View.VISIBLE);
			// With 3 items the divider hides only at position 2; with no adapter or no items it
			// always shows.
			int count = adapter != null ? adapter.getItemCount() : -1;
			divider.setVisibility(count <= 0 || position != count - 1 ? View.VISIBLE : View.GONE);
		} else {
			// A non-Message item hides both texts and the divider and removes the row's click
			// handling.
			detailText.setVisibility(View.GONE);
			titleText.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
			view.setOnClickListener(null);
			view.setClickable(false);
		}
	}

	public static class TextPairHolderFactory implements MovableItemAdapter.ViewHolderFactory<TextPairHolder> {
		private final Context context;

		public TextPairHolderFactory(Context context) {
			this.context = context;
		}

		@Override
		public TextPairHolder createViewHolder(ViewGroup parent) {
			return new TextPairHolder(context, parent, LayoutRes.view_holder_text_pair);
		}
	}
}
