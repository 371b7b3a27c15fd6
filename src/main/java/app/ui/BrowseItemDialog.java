/*
 * Shows a small borderless pop-up for one browse item, placed at a window offset, with cover art,
 * a row of play buttons and a list of detail and action entries. newInstance stores the item and a
 * query string in the shared app settings, and puts the position and type code in the arguments.
 * onCreateView binds the views, gets a fragment-scoped BrowseViewModel3 and an activity-scoped
 * BrowseViewModel, and then setupView reads those values back into the view model. buildItems
 * chooses entries by the item's runtime type through the add*Items helpers. Observers attached in
 * onResume rebuild the list on item updates and show or dismiss a replace-playlist confirmation.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.log.ArtworkLoader;
import app.log.Logger;
import app.log.UiUtils;

import com.bumptech.glide.Glide;

import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;

import app.browse2.BrowseItemViewHolder;

import app.data.MediaType;
import app.data.UpnpClass;

import app.library.model.Album2;
import app.library.model.AlbumDraft;
import app.library.model.AlbumFilterRequest;
import app.library.model.AlbumListRequest;
import app.library.model.AlbumRecord;
import app.library.model.AlbumRequest;
import app.library.model.ArtistRecord;
import app.library.model.ArtistRequest;
import app.library.model.AudioInput;
import app.library.model.ContentRequest;
import app.library.model.ItemParams;
import app.library.model.MediaItem;
import app.library.model.OffsetParams;
import app.library.model.PagedQueryParams;
import app.library.model.PlaylistItem;
import app.library.model.RemoteItem;

import app.settings.AppStateViewModel;
import app.settings.ConfigManager;

import app.browse.BrowseEntry;

import app.browse3.BrowseViewModel;
import app.browse3.BrowseViewModel3;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class BrowseItemDialog extends DialogFragment {
	public static final String TAG = BrowseItemDialog.class.getName();

	/**
	 * Set true by onSaveInstanceState and reset to false in onCreateView and onResume. onDismiss
	 * posts null to importMode only while this is false.
	 */
	public boolean saved;
	/**
	 * Window offsets applied in onStart. readArguments fills them from POSITION_X_KEY and
	 * POSITION_Y_KEY, which newInstance takes from selectedRow and focusedRow.
	 */
	public int posX;
	public int posY;

	public ImageView coverArtView;
	public ImageView playView;
	public ImageView playNowView;
	public ImageView playNextView;
	public ImageView playLaterView;
	public ImageView replaceView;
	public RecyclerView listView;

	/**
	 * Set in bindViews: actionButtons holds all five play-related buttons and playButtons holds
	 * only playView. The pair is passed to the UiUtils visibility helpers.
	 */
	public List<View> actionButtons;
	public List<View> playButtons;
	/**
	 * The replace-playlist confirmation that is open, or null. showConfirmDialog opens at most one
	 * at a time and onDialogDismissed clears it.
	 */
	public Dialog dialog;
	/**
	 * The observers are kept in final fields so that unobserveData removes the same instances
	 * observeData added.
	 */
	public final Observer<Boolean> loadingObserver = this::refreshVisibility;
	public final Observer<Boolean> dialogObserver = this::showConfirmDialog;
	public final Observer<MediaItem> browseItemObserver = this::onBrowseItemChanged;

	/**
	 * viewModel belongs to this fragment. sharedViewModel belongs to the activity and stays null
	 * if initViewModels found no activity.
	 */
	public BrowseViewModel3 viewModel;
	public BrowseViewModel sharedViewModel;

	public BrowseItemDialog() {
		super();
	}

	/**
	 * The item and query go into the ConfigManager app settings singleton, not the Bundle, so a
	 * second newInstance before readArguments runs replaces what the first stored. TYPE_KEY is
	 * omitted when selection.service is null, and readArguments then falls back to code 1.
	 */
	public static BrowseItemDialog newInstance(AppStateViewModel.SelectionState selection) {
		BrowseItemDialog dialog = new BrowseItemDialog();
		Bundle args = new Bundle();
		args.putInt("POSITION_X_KEY", selection.selectedRow);
		args.putInt("POSITION_Y_KEY", selection.focusedRow);
		if (selection.service != null) {
			args.putInt("TYPE_KEY", selection.service.getCode());
		}
		ConfigManager.getInstance().getAppSettings().showingPopUpBrowseItem = selection.item;
		ConfigManager.getInstance().getAppSettings().showingPopUpBrowseItemServerUUID = selection.query;
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Needs sharedViewModel to have been set by initViewModels. Called from onResume and undone by
	 * unobserveData in onPause.
	 */
	public final void observeData() {
		viewModel.itemUpdated.observe(this, loadingObserver);
		viewModel.confirmClearRequest.observe(this, dialogObserver);
		sharedViewModel.itemLive.observe(this, browseItemObserver);
	}

	/**
	 * BrowseViewModel is taken from the activity, so other fragments of the same activity get the
	 * same instance, and its browse model is handed to the local view model. Must run before
	 * setupView, which uses viewModel.
	 */
	public final void initViewModels() {
		viewModel = new ViewModelProvider(this).get(BrowseViewModel3.class);
		FragmentActivity activity = getActivity();
		if (activity != null) {
			sharedViewModel = new ViewModelProvider(activity).get(BrowseViewModel.class);
			viewModel.setUpnpService(sharedViewModel.getBrowseModel());
		}
	}

	/**
	 * Reuses an existing MovableItemAdapter by swapping its items. Otherwise it creates the
	 * adapter, with a holder factory bound to viewModel, and a vertical LinearLayoutManager.
	 * Without a context nothing is attached and dataSet is dropped.
	 */
	public final void updateAdapter(ArrayList<BrowseEntry> dataSet) {
		RecyclerView.Adapter oldAdapter = listView.getAdapter();
		if (oldAdapter instanceof MovableItemAdapter) {
			((MovableItemAdapter<BrowseEntry, BrowseItemViewHolder>) oldAdapter).setItems(dataSet);
		} else {
			Context context = getContext();
			if (context != null) {
				MovableItemAdapter<BrowseEntry, BrowseItemViewHolder> adapter =
					new MovableItemAdapter<>(dataSet, new BrowseItemViewHolder.BrowseItemHolderFactory(context, viewModel));
				listView.setAdapter(adapter);
				listView.setLayoutManager(new LinearLayoutManager(context));
			}
		}
	}

	/**
	 * Appends one ARTIST entry per tag, then one per genre not already among the tags. For
	 * example, tags [A, B] and genres [B, C] yield A, B, C. The key fallback for ArtistRecord or
	 * ArtistRequest applies only when neither list had elements, so it is also skipped when every
	 * genre was a duplicate.
	 */
	public final void addArtistItems(@NonNull ArrayList<BrowseEntry> result, MediaItem data) {
		boolean added = false;

		if (data.tags != null && !data.tags.isEmpty()) {
			for (String tag : data.tags) {
				result.add(new BrowseEntry(BrowseEntry.EntryType.ARTIST, tag));
			}
			added = true;
		}

		if (data.genres != null && !data.genres.isEmpty()) {
			for (String genre : data.genres) {
				if (data.tags != null && data.tags.contains(genre)) {
					continue;
				}
				result.add(new BrowseEntry(BrowseEntry.EntryType.ARTIST, genre));
			}
			added = true;
		}

		if (!added && (data instanceof ArtistRecord || data instanceof ArtistRequest)) {
			result.add(new BrowseEntry(BrowseEntry.EntryType.ARTIST, data.key));
		}
	}

	@SuppressLint("DefaultLocale")
	public final void addTrackItems(@NonNull ArrayList<BrowseEntry> result, PagedQueryParams data) {
		if (data instanceof AlbumRequest) {
			AlbumRequest request = (AlbumRequest) data;
			if (!TextUtils.isEmpty(request.label)) {
				result.add(new BrowseEntry(BrowseEntry.EntryType.ALBUM, request.label));
			}
			result.add(new BrowseEntry(BrowseEntry.EntryType.SONG, request.key));
			addArtistItems(result, data);
			// The first four characters of albumId become the year, so 20010315 gives 2001. A
			// value of exactly four characters is skipped because the test is length greater than
			// 4.
			if (!TextUtils.isEmpty(request.albumId) && request.albumId.length() > 4) {
				result.add(new BrowseEntry(BrowseEntry.EntryType.YEAR, request.albumId.substring(0, 4)));
			}
		} else {
			if (data instanceof AlbumDraft) {
				AlbumDraft album = (AlbumDraft) data;
				if (!TextUtils.isEmpty(album.artistKey)) {
					result.add(new BrowseEntry(BrowseEntry.EntryType.ALBUM, album.artistKey));
				}
			}
			addArtistItems(result, data);
			// startTime is in seconds, hence the multiplication by 1000. A zero or negative value
			// adds no year. The year is formatted in the fixed GMT+1 zone, so 23:30 UTC on 31
			// December is shown as the following year.
			if (data instanceof AlbumRecord) {
				try {
					if (data.startTime > 0) {
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy", Locale.US);
						formatter.setTimeZone(TimeZone.getTimeZone("GMT+1"));
						String date = formatter.format(new Date(data.startTime * 1000L));
						result.add(new BrowseEntry(BrowseEntry.EntryType.YEAR, date));
					}
				} catch (Exception e) {
					Logger.error(TAG, e.toString());
				}
			}
		}

		// The rootKey match ignores case, and only AlbumRecord and AlbumRequest qualify.
		if (((data instanceof AlbumRecord) || (data instanceof AlbumRequest)) && "VELTABEX_HI_RES".equalsIgnoreCase(data.rootKey)) {
			String quality = "";
			if (data.score != null) {
				// Trim trailing zeros, and a trailing ".0"
				String sampleRate = String.format(Locale.US, "%.9f", data.score);
				// Worked values: 44.1 prints as 44.100000000 and is trimmed to 44.1. 96.0 prints
				// as 96.000000000, reaches 96.0 and then becomes 96. With rating 24 and both
				// spacing settings on, the entry reads 44.1 kHz 24 bit.
				while (sampleRate.endsWith("0")) {
					sampleRate = sampleRate.substring(0, sampleRate.length() - 1);
					if (sampleRate.endsWith(".0")) {
						sampleRate = sampleRate.substring(0, sampleRate.length() - 2);
						break;
					}
				}
				if (ConfigManager.getInstance().getAppSettings().displaySampleRateWithSpace()) {
					quality = sampleRate + " kHz";
				} else {
					quality = sampleRate + "kHz";
				}
			}
			// A space separates the two parts only when a sample rate was written, so with only a
			// rating the text is just 24 bit.
			if (data.rating != null) {
				if (!quality.isEmpty()) {
					quality += " ";
				}
				if (ConfigManager.getInstance().getAppSettings().displayBitDepthWithSpace()) {
					quality += data.rating + " bit";
				} else {
					quality += data.rating + "bit";
				}
			}
			if (!quality.isEmpty()) {
				result.add(new BrowseEntry(BrowseEntry.EntryType.VELTABEX_INFO, quality));
			}
		}

		// data.tag offers the playlist-editing actions. An AlbumRequest gets a remove-track entry
		// bound to this item. Other types get remove and rename playlist entries that call the
		// view model without the item.
		if (data.tag) {
			if (data instanceof AlbumRequest) {
				result.add(new BrowseEntry(BrowseEntry.EntryType.VELTABEX_MISC, StringResources.remove_track, () -> removeVeltabexTrack(data)));
			} else {
				result.add(new BrowseEntry(BrowseEntry.EntryType.VELTABEX_MISC, StringResources.remove_playlist, this::removePlaylist));
				result.add(new BrowseEntry(BrowseEntry.EntryType.VELTABEX_MISC, StringResources.rename_playlist, this::renamePlaylist));
			}
		}

		// loaded decides which of the two favorite toggles is offered.
		if (viewModel.isPlayable(data)) {
			if (data.loaded) {
				result.add(new BrowseEntry(BrowseEntry.EntryType.VELTABEX_MISC, StringResources.remove_from_favorite, this::removeFromFavorite));
			} else {
				result.add(new BrowseEntry(BrowseEntry.EntryType.VELTABEX_MISC, StringResources.add_to_favorite, this::addToFavorite));
			}
		}

		if (viewModel.removeSelected(data)) {
			result.add(new BrowseEntry(BrowseEntry.EntryType.VELTABEX_MISC, StringResources.add_to_veltabex_playlist, () -> addToVeltabexPlaylist(data)));
		}

		// A non-empty keyword adds the booklet entry, which hands the keyword to
		// viewModel.setLastSearchText.
		if (!TextUtils.isEmpty(data.keyword)) {
			result.add(new BrowseEntry(BrowseEntry.EntryType.VELTABEX_MISC, StringResources.pdf_booklet, () -> openBooklet(data)));
		}
	}

	/**
	 * Counterpart of addTrackItems for ItemParams items, with every action tagged TIDAL_MISC. An
	 * Album2 gets its key as the song, its artists, a year from the first four characters of
	 * artistName and a suggested-tracks entry. Other types get their artists plus related artists
	 * or related albums. Remove-track appears only for a tagged Album2 while the PLAYLIST_TRACK
	 * sort setting is ORDER_NULL.
	 */
	public final void addTidalItems(@NonNull ArrayList<BrowseEntry> result, ItemParams data) {
		if (data instanceof Album2) {
			Album2 al = (Album2) data;
			result.add(new BrowseEntry(BrowseEntry.EntryType.SONG, al.key));
			addArtistItems(result, data);

			if (!TextUtils.isEmpty(al.artistName) && al.artistName.length() > 4) {
				result.add(new BrowseEntry(BrowseEntry.EntryType.YEAR, al.artistName.substring(0, 4)));
			}

			result.add(new BrowseEntry(BrowseEntry.EntryType.TIDAL_MISC, StringResources.suggested_tracks, () -> showSuggestedTracks(data)));

			if (data.tag && ConfigManager.getInstance().getAppSettings().getTidalOrder(ContentRequest.ListType.PLAYLIST_TRACK) ==
				ContentRequest.SortField.ORDER_NULL) {
				result.add(new BrowseEntry(BrowseEntry.EntryType.TIDAL_MISC, StringResources.remove_track, () -> removeTidalTrack(data)));
			}
		} else {
			addArtistItems(result, data);

			if (data instanceof ArtistRequest) {
				result.add(new BrowseEntry(BrowseEntry.EntryType.TIDAL_MISC, StringResources.related_artists, () -> showRelatedArtists(data)));
			}

			// Same four-character year rule as above, taken from albumTitle: 1987-06-01 gives
			// 1987.
			if (data instanceof AlbumListRequest) {
				AlbumListRequest list = (AlbumListRequest) data;
				if (!TextUtils.isEmpty(list.albumTitle) && list.albumTitle.length() > 4) {
					result.add(new BrowseEntry(BrowseEntry.EntryType.YEAR, list.albumTitle.substring(0, 4)));
				}
				result.add(new BrowseEntry(BrowseEntry.EntryType.TIDAL_MISC, StringResources.related_albums, () -> showRelatedAlbums(data)));
			}

			if (data.tag) {
				result.add(new BrowseEntry(BrowseEntry.EntryType.TIDAL_MISC, StringResources.remove_playlist, this::removeTidalPlaylist));
				result.add(new BrowseEntry(BrowseEntry.EntryType.TIDAL_MISC, StringResources.rename_playlist, this::renameTidalPlaylist));
			}
		}

		// Same favorite and add-to-playlist tail as addTrackItems, routed to the view model's
		// other favorite calls.
		if (viewModel.isPlayable(data)) {
			if (data.loaded) {
				result.add(new BrowseEntry(BrowseEntry.EntryType.TIDAL_MISC, StringResources.remove_from_favorite, this::removeTidalFavorite));
			} else {
				result.add(new BrowseEntry(BrowseEntry.EntryType.TIDAL_MISC, StringResources.add_to_favorite, this::addTidalFavorite));
			}
		}

		if (viewModel.removeSelected(data)) {
			result.add(new BrowseEntry(BrowseEntry.EntryType.TIDAL_MISC, StringResources.add_to_tidal_playlist, () -> addToTidalPlaylist(data)));
		}
	}

	/**
	 * Classifies the item by the object class string in data.extra. Persons become ARTIST, genres
	 * become GENRE, and any other result becomes a FOLDER entry.
	 */
	public final void addUpnpItems(@NonNull ArrayList<BrowseEntry> result, @NonNull MediaItem data) {
		UpnpClass objectClass = UpnpClass.fromObjectClass(data.extra);
		if (objectClass == UpnpClass.PERSON) {
			result.add(new BrowseEntry(BrowseEntry.EntryType.ARTIST, data.key));
		} else if (objectClass == UpnpClass.GENRE) {
			result.add(new BrowseEntry(BrowseEntry.EntryType.GENRE, data.key));
		} else {
			result.add(new BrowseEntry(BrowseEntry.EntryType.FOLDER, data.key));
		}
	}

	/**
	 * readArguments must come first, because it loads the container type and current item that
	 * loadCoverArt, the visibility branches and buildItems all read. The branches are tested in
	 * order, so RADIO, INPUT and PLAYLIST take precedence over the artist-like and folder checks.
	 */
	public final void setupView(Bundle savedInstanceState) {
		readArguments();
		viewModel.startObserving();
		loadCoverArt();

		MediaType service = viewModel.getContainerType();
		// RADIO keeps the cover and passes playButtons as the second list. INPUT hides the cover
		// and PLAYLIST keeps it, and both pass null as the second list.
		if (service == MediaType.RADIO) {
			coverArtView.setVisibility(View.VISIBLE);
			UiUtils.showOnlyInvisible(actionButtons, playButtons);
		} else if (service == MediaType.INPUT) {
			coverArtView.setVisibility(View.GONE);
			UiUtils.showOnlyGone(actionButtons, null);
		} else if (service == MediaType.PLAYLIST) {
			coverArtView.setVisibility(View.VISIBLE);
			UiUtils.showOnlyGone(actionButtons, null);
		} else if (viewModel.isArtistLike()) {
			coverArtView.setVisibility(View.VISIBLE);
			if (viewModel.isPlaylistEditable()) {
				UiUtils.hideOnly(actionButtons, playButtons);
			} else {
				UiUtils.showOnlyGone(actionButtons, null);
			}
		} else if (viewModel.isUpnpFolder()) {
			if (!viewModel.isStarred()) {
				coverArtView.setVisibility(View.VISIBLE);
				UiUtils.showOnlyGone(actionButtons, null);
			} else {
				coverArtView.setVisibility(View.VISIBLE);
				UiUtils.hideOnly(actionButtons, playButtons);
			}
		} else {
			coverArtView.setVisibility(View.VISIBLE);
			UiUtils.hideOnly(actionButtons, playButtons);
		}

		coverArtView.setOnClickListener(this::onCoverClick);
		playView.setOnClickListener(this::onPlayClick);
		playNowView.setOnClickListener(this::onPlayNowClick);
		playNextView.setOnClickListener(this::onPlayNextClick);
		playLaterView.setOnClickListener(this::onPlayLaterClick);
		replaceView.setOnClickListener(this::onReplaceClick);

		ArrayList<BrowseEntry> data = buildItems();
		updateAdapter(data);
	}

	/**
	 * Picks the fallback image by container type, then one of four loaders. When playlist info
	 * exists, ArtworkLoader gets it with or without the album name. Otherwise Glide loads the
	 * current title as an image path if there is no album name, or displayArtwork gets both.
	 * Returns early without a context.
	 */
	public final void loadCoverArt() {
		Context context = getContext();
		if (context == null) {
			return;
		}
		int defaultArtwork = viewModel.getContainerType() == MediaType.RADIO ?
			UiUtils.resolveResourceId(context, AttributeIds.cover_art_radio_150x150) :
			UiUtils.resolveResourceId(context, AttributeIds.cover_art_blank_40x40);
		String link = viewModel.getCurrentTitle();
		String artist = viewModel.getAlbumName();
		AudioInput input = viewModel.getPlaylistInfo();
		if (input != null) {
			if (TextUtils.isEmpty(artist)) {
				ArtworkLoader.displayTrackWithShadow(context, coverArtView, input, defaultArtwork, Boolean.FALSE);
			} else {
				ArtworkLoader.displayInternal(context, coverArtView, artist, input, defaultArtwork, Boolean.FALSE);
			}
		} else if (TextUtils.isEmpty(artist)) {
			Glide.with(context).load(link).placeholder(defaultArtwork).into(coverArtView);
		} else {
			ArtworkLoader.displayArtwork(context, coverArtView, artist, link, defaultArtwork, defaultArtwork);
		}
	}

	/**
	 * Must run before setupView, which sets click listeners on these views. actionButtons comes
	 * from Arrays.asList and playButtons from singletonList, so neither list can change size.
	 */
	public final void bindViews(View v) {
		coverArtView = v.findViewById(ViewIds.iv_cover_art);
		playView = v.findViewById(ViewIds.iv_play);
		playNowView = v.findViewById(ViewIds.iv_play_now);
		playNextView = v.findViewById(ViewIds.iv_play_next);
		playLaterView = v.findViewById(ViewIds.iv_play_later);
		replaceView = v.findViewById(ViewIds.iv_play_replace);
		listView = v.findViewById(ViewIds.rv_list);

		actionButtons = Arrays.asList(playView, playNowView, playNextView, playLaterView, replaceView);
		playButtons = Collections.singletonList(playView);
	}

	private void removeFromFavorite() {
		viewModel.removeFavoriteItem();
	}

	private void addToFavorite() {
		viewModel.addFavoriteItem();
	}

	private void renamePlaylist() {
		viewModel.requestPlaylistRename();
	}

	private void removePlaylist() {
		viewModel.deletePlaylist();
	}

	private void removeVeltabexTrack(PagedQueryParams data) {
		sharedViewModel.removeFromVeltabexPlaylist(data);
	}

	private void addToVeltabexPlaylist(PagedQueryParams data) {
		sharedViewModel.addToPlaylist(data);
	}

	/**
	 * Opening the booklet means setting the item's keyword as the view model's last search text.
	 */
	private void openBooklet(PagedQueryParams data) {
		viewModel.setLastSearchText(data.keyword);
	}

	private void removeTidalTrack(ItemParams data) {
		sharedViewModel.removeFromTidalPlaylist(data);
	}

	private void removeTidalFavorite() {
		viewModel.removeTidalFavorite();
	}

	private void addTidalFavorite() {
		viewModel.addTidalFavorite();
	}

	/**
	 * Related artists, related albums and suggested tracks all go through the same
	 * showRelatedItems call, with the item as the only input.
	 */
	private void showRelatedArtists(ItemParams data) {
		viewModel.showRelatedItems(data);
	}

	private void showRelatedAlbums(ItemParams data) {
		viewModel.showRelatedItems(data);
	}

	private void showSuggestedTracks(ItemParams data) {
		viewModel.showRelatedItems(data);
	}

	private void removeTidalPlaylist() {
		viewModel.deleteTidalPlaylist();
	}

	private void renameTidalPlaylist() {
		viewModel.requestTidalPlaylistRename();
	}

	private void addToTidalPlaylist(ItemParams data) {
		sharedViewModel.addToPlaylist(data);
	}

	private void onCoverClick(View view) {
		viewModel.openFullAlbum();
	}

	/**
	 * The top button calls playPreset. The others play all entries now, play them next or enqueue
	 * them. Replace calls confirmClearPlaylist, and the confirmation itself appears when
	 * confirmClearRequest turns true.
	 */
	private void onPlayClick(View view) {
		viewModel.playPreset();
	}

	private void onPlayNowClick(View view) {
		viewModel.playNowAll();
	}

	private void onPlayNextClick(View view) {
		viewModel.playNextAll();
	}

	private void onPlayLaterClick(View view) {
		viewModel.enqueueAll();
	}

	private void onReplaceClick(View view) {
		viewModel.confirmClearPlaylist();
	}

	private void onModTimeClick(String data) {
		viewModel.searchLastModified(data);
	}

	private void onFileInfoClick() {
		viewModel.showFileInfo();
	}

	private void onEditNameClick() {
		viewModel.requestInputRename();
	}

	private void onGenreClick(String data) {
		viewModel.searchGenre(data);
	}

	/**
	 * Year and date-year entries run the same search and differ only in where buildItems took the
	 * value.
	 */
	private void onYearClick(String data) {
		viewModel.searchYear(data);
	}

	private void onDateYearClick(String data) {
		viewModel.searchYear(data);
	}

	/**
	 * The current item's runtime type is tested in order. OffsetParams gives one RADIO entry,
	 * RemoteItem gives an UNKNOWN entry plus an editable name, and null gives an empty list. Any
	 * other item first gets an album entry where one applies, then its type picks the builder for
	 * the rest.
	 */
	public final ArrayList<BrowseEntry> buildItems() {
		MediaItem item = viewModel.getCurrentItem();
		ArrayList<BrowseEntry> result = new ArrayList<>();

		if (item instanceof OffsetParams) {
			result.add(new BrowseEntry(BrowseEntry.EntryType.RADIO, item.key));
		} else if (item instanceof RemoteItem) {
			result.add(new BrowseEntry(BrowseEntry.EntryType.UNKNOWN, item.key));
			result.add(new BrowseEntry(BrowseEntry.EntryType.EDIT_NAME, StringResources.edit_input_name, this::onEditNameClick));
		} else if (item != null) {
			// isAlbum holds for a PlaylistItem or an AUDIO_ALBUM object class. It also suppresses
			// the SONG entry and the playlist FILE_INFO entry further down.
			boolean isAlbum = (item instanceof PlaylistItem) || UpnpClass.fromObjectClass(item.extra) == UpnpClass.AUDIO_ALBUM;
			if (isAlbum) {
				result.add(new BrowseEntry(BrowseEntry.EntryType.ALBUM, item.key));
			} else if (!TextUtils.isEmpty(item.sourceKey)) {
				result.add(new BrowseEntry(BrowseEntry.EntryType.ALBUM, item.sourceKey));
			} else if (item instanceof AlbumDraft || item instanceof AlbumFilterRequest) {
				Logger.debug(TAG, "Volume but album is empty!");
			} else if (item instanceof AlbumRecord || item instanceof AlbumListRequest) {
				result.add(new BrowseEntry(BrowseEntry.EntryType.ALBUM, item.key));
			}

			// PagedQueryParams is tested before ItemParams, so an item matching both goes to
			// addTrackItems.
			if (item instanceof PagedQueryParams) {
				addTrackItems(result, (PagedQueryParams) item);
			} else if (item instanceof ItemParams) {
				addTidalItems(result, (ItemParams) item);
			} else if (viewModel.getContainerType() == MediaType.UPNP_CONTAINER) {
				addUpnpItems(result, item);
			} else {
				if (!isAlbum) {
					result.add(new BrowseEntry(BrowseEntry.EntryType.SONG, item.key));
				}

				addArtistItems(result, item);

				// Each non-empty child key becomes a clickable GENRE entry that searches by that
				// value.
				if (item.childKeys != null && !item.childKeys.isEmpty()) {
					for (String genre : item.childKeys) {
						if (!TextUtils.isEmpty(genre)) {
							result.add(new BrowseEntry(BrowseEntry.EntryType.GENRE, genre, () -> onGenreClick(genre)));
						}
					}
				}

				// The year is the part of link before the first hyphen, so 1999-04-12 gives 1999,
				// and a link without a hyphen is used whole. If link is null or empty, the
				// subtitle is used instead unless it is 0 or -1.
				int delimiter = item.link != null ? item.link.indexOf("-") : -1;
				String date = item.link;
				if (delimiter >= 0) {
					date = date.substring(0, delimiter);
				}
				if (!TextUtils.isEmpty(date)) {
					String year = date;
					result.add(new BrowseEntry(BrowseEntry.EntryType.YEAR, year, () -> onYearClick(year)));
				} else {
					String subtitle = viewModel.getSubtitle();
					if (subtitle != null && !TextUtils.equals(subtitle, "0") && !TextUtils.equals(subtitle, "-1")) {
						result.add(new BrowseEntry(BrowseEntry.EntryType.YEAR, subtitle, () -> onDateYearClick(subtitle)));
					}
				}

				// A non-empty label adds a MOD_TIME entry that searches by that last-modified
				// value.
				String timestamp = viewModel.getLabel();
				if (!TextUtils.isEmpty(timestamp)) {
					result.add(new BrowseEntry(BrowseEntry.EntryType.MOD_TIME, timestamp, () -> onModTimeClick(timestamp)));
				}

				// File info is offered for song containers and for non-album items in a playlist
				// container.
				if (viewModel.getContainerType() == MediaType.UPNP_SONG || viewModel.getContainerType() == MediaType.SONG ||
					(viewModel.getContainerType() == MediaType.PLAYLIST && !isAlbum)) {
					result.add(new BrowseEntry(BrowseEntry.EntryType.FILE_INFO, StringResources.file_info, this::onFileInfoClick));
				}
			}
		}
		return result;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		if (dialog.getWindow() != null) {
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutRes.dialog_browse_item, container, false);
		saved = false;
		bindViews(view);
		initViewModels();
		setupView(savedInstanceState);
		return view;
	}

	public final void unobserveData() {
		viewModel.itemUpdated.removeObserver(loadingObserver);
		viewModel.confirmClearRequest.removeObserver(dialogObserver);
		sharedViewModel.itemLive.removeObserver(browseItemObserver);
	}

	/**
	 * Runs on itemUpdated and ignores null. A non-null value reloads the cover, rebuilds the list
	 * and reapplies the UPnP folder visibility. It then posts null so LiveData does not redeliver
	 * the same value when observers reattach in onResume. That null comes back here and is
	 * skipped.
	 */
	private void refreshVisibility(Boolean loading) {
		if (loading != null) {
			loadCoverArt();
			ArrayList<BrowseEntry> data = buildItems();
			updateAdapter(data);
			if (viewModel.isUpnpFolder()) {
				if (!viewModel.isStarred()) {
					coverArtView.setVisibility(View.VISIBLE);
					UiUtils.showOnlyGone(actionButtons, null);
				} else {
					coverArtView.setVisibility(View.VISIBLE);
					UiUtils.hideOnly(actionButtons, playButtons);
				}
			}
			viewModel.itemUpdated.postValue(null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unobserveData();
	}

	@Override
	public void onResume() {
		super.onResume();
		saved = false;
		observeData();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		saved = true;
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);
		if (!saved) {
			AppStateViewModel.getInstance().importMode.postValue(null);
		}
		if (viewModel != null) {
			viewModel.setCurrentItem(null);
		}
	}

	@Override
	@SuppressLint("RtlHardcoded")
	public void onStart() {
		super.onStart();

		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				window.setGravity(Gravity.TOP | Gravity.LEFT);

				WindowManager.LayoutParams params = window.getAttributes();
				params.x = posX;
				params.y = posY;
				window.setAttributes(params);
				window.setBackgroundDrawable(null);
			}
		}
	}

	/**
	 * Reads back what newInstance stored, with code 1 passed to MediaType.fromCode when no type
	 * was given. Nothing is set at all when the fragment has no arguments.
	 */
	public final void readArguments() {
		Bundle args = getArguments();
		if (args != null) {
			posX = args.getInt("POSITION_X_KEY", 0);
			posY = args.getInt("POSITION_Y_KEY", 0);
			MediaType type = MediaType.fromCode(args.getInt("TYPE_KEY", 1));
			MediaItem item = ConfigManager.getInstance().getAppSettings().showingPopUpBrowseItem;
			viewModel.setContainerType(type);
			viewModel.overrideAlbum = ConfigManager.getInstance().getAppSettings().showingPopUpBrowseItemServerUUID;
			viewModel.setCurrentItem(item);
		}
	}

	/**
	 * Posting null resets confirmClearRequest so that the next true opens a new dialog. That null
	 * reaches showConfirmDialog with dialog already null and does nothing.
	 */
	private void onDialogDismissed(DialogInterface dialog) {
		this.dialog = null;
		viewModel.confirmClearRequest.postValue(null);
	}

	/**
	 * A TRUE value opens the dialog, and only if none is open and a context exists. Any other
	 * value, null included, dismisses an open one. OK calls replaceQueueAll, while Cancel or back
	 * just dismisses.
	 */
	private void showConfirmDialog(Boolean show) {
		if (show == Boolean.TRUE) {
			Context context = getContext();
			if (dialog == null && context != null) {
				int theme = UiUtils.resolveResourceId(context, AttributeIds.dialog_theme);
				AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);
				builder.setTitle(StringResources.replace)
					.setMessage(StringResources.replace_current_playlist_q)
					.setCancelable(true)
					.setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// The static getViewModel reads the field when the button is clicked,
							// not when the dialog is built.
							getViewModel(BrowseItemDialog.this).replaceQueueAll();
						}
					})
					.setNegativeButton(StringResources.cancel, null);
				dialog = builder.create();
				dialog.setOnDismissListener(this::onDialogDismissed);
				dialog.show();
			}
		} else {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Forwards changes of the shared item LiveData to this fragment's view model.
	 */
	private void onBrowseItemChanged(MediaItem item) {
		viewModel.onCurrentItemChanged(item);
	}

	public static BrowseViewModel3 getViewModel(BrowseItemDialog fragment) {
		return fragment.viewModel;
	}
}
