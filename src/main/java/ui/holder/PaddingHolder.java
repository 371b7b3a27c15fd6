/*
 * Binds an Indicator as a vertical spacer whose height is getLevel dp, hidden with its divider
 * when the item is absent or not visible. The nested factory inflates view_holder_padding.
 */
package ui.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.resources.Dimens;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.settings3.Indicator;
import app.ui2.BaseViewHolder;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

public class PaddingHolder extends BaseViewHolder<Object> {
	private final Context context;
	private final View paddingView;
	private final View divider;

	public PaddingHolder(Context context, ViewGroup parent, int layoutId) {
		super(context, parent, layoutId);
		this.context = context;
		paddingView = view.findViewById(ViewIds.v_data);
		divider = view.findViewById(ViewIds.v_divider);
	}

	@Override
	public void bind(Object data, int position) {
		Indicator padding = data instanceof Indicator ? (Indicator) data : null;
		if ((padding != null) && padding.isVisible()) {
			// The height is given in dp units.
			ViewGroup.LayoutParams params = paddingView.getLayoutParams();
			// Example: level 8 where one_dp resolves to 2.0 px gives 16 px; the int cast drops any
			// fraction.
			params.height = (int) (padding.getLevel() * context.getResources().getDimension(Dimens.one_dp));
			paddingView.setLayoutParams(params);
			paddingView.setVisibility(View.VISIBLE);
			// The divider hides only under the last row when the adapter reports a positive count.
			int count = adapter != null ? adapter.getItemCount() : -1;
			divider.setVisibility(count <= 0 || position != count - 1 ? View.VISIBLE : View.GONE);
		} else {
			// The last height set stays in the layout params while the spacer is gone.
			paddingView.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}
	}

	public static class PaddingHolderFactory implements MovableItemAdapter.ViewHolderFactory<PaddingHolder> {
		private final Context context;

		public PaddingHolderFactory(Context context) {
			this.context = context;
		}

		@Override
		public PaddingHolder createViewHolder(ViewGroup parent) {
			return new PaddingHolder(context, parent, LayoutRes.view_holder_padding);
		}
	}
}
