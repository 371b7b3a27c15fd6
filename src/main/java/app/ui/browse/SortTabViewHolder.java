/*
 * Shows one browse-sort tab as an icon in a list driven by MovableItemAdapter. Each bind picks an
 * icon resolved from the theme for the EBrowseSort, shows the divider only at position 0, and
 * marks the icon selected when it matches the listener's current sort. Clicks go to
 * SortSelectionListener, but only from the click listener set by the latest bind, which a counter
 * enforces. The nested factory gives every holder the same context, listener and layout.
 */
package app.ui.browse;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drataro.upnpcontroller.data.EBrowseSort;
import com.drataro.upnpcontroller.widget.MovableItemAdapter;

import app.log.UiUtils;
import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.ui2.BaseViewHolder;

public class SortTabViewHolder extends BaseViewHolder<EBrowseSort> {
  public final Context context;
  public final SortSelectionListener listener;
  public final ImageView icon;
  public final View divider;
  /**
   * Goes up on each bind, and each click listener keeps the value that was current when it was
   * set.
   */
  public int bindCount;

  public SortTabViewHolder(Context context, SortSelectionListener listener, ViewGroup parent, int layoutId) {
    super(context, parent, layoutId);
    this.context = context;
    this.listener = listener;
    this.icon = this.view.findViewById(ViewIds.iv_data);
    this.divider = this.view.findViewById(ViewIds.v_divider);
  }

  /**
   * Example: a holder bound twice has bindCount 2, so a click that reaches a listener which
   * captured 1 is dropped.
   */
  private void onTabClicked(int bindIndex, EBrowseSort sort, int position, View view) {
    // Ignore clicks from a listener set by an earlier binding
    if (bindIndex == bindCount) {
      listener.onSortSelected(sort, position);
    }
  }

  /**
   * Maps each sort to a theme attribute and resolves it against the context. ALBUM_ARTIST and
   * ARTIST share one icon, and null or any unlisted value falls back to the tab_icon_song
   * attribute.
   */
  public final int getIconResource(EBrowseSort sort) {
    if (sort != null) {
      switch (sort) {
        case SONG:
          return UiUtils.resolveResourceId(this.context, AttributeIds.view_selector_tab_icon_song);
        case ALBUM:
          return UiUtils.resolveResourceId(this.context, AttributeIds.view_selector_tab_icon_album);
        case ALBUM_ARTIST:
        case ARTIST:
          return UiUtils.resolveResourceId(this.context, AttributeIds.view_selector_tab_icon_artist);
        case COMPOSER:
          return UiUtils.resolveResourceId(this.context, AttributeIds.view_selector_tab_icon_composer);
        case GENRE:
          return UiUtils.resolveResourceId(this.context, AttributeIds.view_selector_tab_icon_genre);
        case YEAR:
          return UiUtils.resolveResourceId(this.context, AttributeIds.view_selector_tab_icon_year);
        case LAST_MOD:
          return UiUtils.resolveResourceId(this.context, AttributeIds.view_selector_tab_icon_latest_added);
        case UPNP:
          return UiUtils.resolveResourceId(this.context, AttributeIds.view_selector_tab_icon_folder);
        case TIDAL:
          return UiUtils.resolveResourceId(this.context, AttributeIds.view_selector_tab_icon_tidal);
        case VELTABEX:
          return UiUtils.resolveResourceId(this.context, AttributeIds.view_selector_tab_icon_veltabex);
        case SPOTIFY:
          return UiUtils.resolveResourceId(this.context, AttributeIds.view_selector_tab_icon_spotify);
        case RADIO:
          return UiUtils.resolveResourceId(this.context, AttributeIds.view_selector_tab_icon_radio);
        default:
      }
    }
    return UiUtils.resolveResourceId(this.context, AttributeIds.tab_icon_song);
  }

  @Override
  public void bind(EBrowseSort sort, int position) {
    this.bindCount++;
    int bindIndex = this.bindCount;
    this.icon.setImageResource(getIconResource(sort));
    // 0 is View.VISIBLE and 8 is View.GONE, so only the first tab shows its divider.
    this.divider.setVisibility(position == 0 ? 0 : 8);
    if (this.listener != null) {
      this.icon.setOnClickListener(view -> onTabClicked(bindIndex, sort, position, view));
      // A null sort is never selected, even if the listener's selected sort is also null.
      this.icon.setSelected(sort != null && sort == this.listener.getSelectedSort());
    } else {
      // Without a listener, the click handler is removed and the icon is made unclickable and
      // unselected. A recycled holder therefore keeps no click or selection state from an earlier
      // bind.
      this.icon.setOnClickListener(null);
      this.icon.setClickable(false);
      this.icon.setSelected(false);
    }
  }

  public interface SortSelectionListener {
    EBrowseSort getSelectedSort();

    void onSortSelected(EBrowseSort sort, int position);
  }

  /**
   * Supplies holders to MovableItemAdapter, all built with the same layout and sharing this
   * context and listener.
   */
  public static class SortTabViewHolderFactory implements MovableItemAdapter.ViewHolderFactory<SortTabViewHolder> {
    public final Context context;
    public final SortTabViewHolder.SortSelectionListener listener;

    public SortTabViewHolderFactory(Context context, SortTabViewHolder.SortSelectionListener listener) {
      this.context = context;
      this.listener = listener;
    }

    @Override
    public SortTabViewHolder createViewHolder(ViewGroup parent) {
      return new SortTabViewHolder(this.context, this.listener, parent, LayoutRes.view_holder_browse_sort_item);
    }
  }
}
