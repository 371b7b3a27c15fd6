/*
 * Binds an Action to a row with a title and a small icon: the title comes from getTextRes when
 * hasIcon is true, else from getTitle, and the icon from getIconRes. Pinned actions get a themed
 * tint and the icon shows only for dismissible actions. A long press on the row and a click on the
 * icon run the action's own handlers. The nested factory inflates view_holder_text_icon.
 */
package ui.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import app.log.UiUtils;
import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.settings3.Action;
import app.ui2.BaseViewHolder;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

public class TextIconHolder extends BaseViewHolder<Object> {
	private final Context context;
	private final TextView titleText;
	private final ImageView iconView;
	private final View divider;

	public TextIconHolder(Context context, ViewGroup parent, int layoutId) {
		super(context, parent, layoutId);
		this.context = context;
		titleText = view.findViewById(ViewIds.tv_data);
		iconView = view.findViewById(ViewIds.iv_icon);
		divider = view.findViewById(ViewIds.v_divider);
	}

	@Override
	public void bind(Object data, int position) {
		Action action = data instanceof Action ? (Action) data : null;
		if ((action != null) && action.isEnabled()) {
			// hasIcon picks the resource-id title over the plain getTitle text.
			if (action.hasIcon()) {
				titleText.setText(action.getTextRes());
			} else {
				titleText.setText(action.getTitle());
			}
			iconView.setImageResource(action.getIconRes());
			if (action.isPinned()) {
				ImageViewCompat.setImageTintList(iconView, UiUtils.resolveColorStateList(context, AttributeIds.settingCellTextColor));
			} else {
				// A null tint list removes a tint left on the reused view by a pinned item.
				ImageViewCompat.setImageTintList(iconView, null);
			}
			iconView.setVisibility(action.isDismissible() ? View.VISIBLE : View.GONE);
			titleText.setVisibility(View.VISIBLE);
			Runnable onLongClick = action.getOnLongClick();
			if (onLongClick != null) {
				// The whole row runs getOnLongClick on a long press, while the icon runs
				// getOnClick. Both are reset to null when absent so an earlier item's handler is
				// not kept.
				view.setOnLongClickListener(c -> {
					onLongClick.run();
					return true;
				});
			} else {
				view.setOnLongClickListener(null);
			}
			Runnable onClick = action.getOnClick();
			if (onClick != null) {
				iconView.setOnClickListener(v -> onClick.run());
			} else {
				iconView.setOnClickListener(null);
			}
			// The divider shows unless the adapter reports a positive count and this is the last
			// row.
			int count = adapter != null ? adapter.getItemCount() : -1;
			divider.setVisibility(count <= 0 || position != count - 1 ? View.VISIBLE : View.GONE);
		} else {
			// Row-level click, long-click and touch handling is cleared and the row made
			// non-clickable; the hidden icon keeps its last click listener.
			titleText.setVisibility(View.GONE);
			iconView.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
			view.setOnClickListener(null);
			view.setOnLongClickListener(null);
			view.setOnTouchListener(null);
			view.setClickable(false);
		}
	}

	public static class TextIconHolderFactory implements MovableItemAdapter.ViewHolderFactory<TextIconHolder> {
		private final Context context;

		public TextIconHolderFactory(Context context) {
			this.context = context;
		}

		@Override
		public TextIconHolder createViewHolder(ViewGroup parent) {
			return new TextIconHolder(context, parent, LayoutRes.view_holder_text_icon);
		}
	}
}
