/*
 * Settings screen for an internet radio account, built as a single RecyclerView list whose rows
 * call into RendererSettingViewModel. onCreateView binds the views, gets the view model, then
 * builds the row list and installs the adapter. Several rows read their enabled or visible state
 * from one supplier that checks whether the view model has a display name. Two LiveData observers,
 * active only between onResume and onPause, react to a saved or edited name. When the name is
 * edited, the observer copies it into the channel row and re-applies the list.
 */
package app.settings2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.Builder;
import app.log.UiUtils;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.settings3.ChoicePreference;
import app.settings3.Indicator;
import app.settings3.MenuItem;
import app.settings3.Setting;
import app.settings3.Tile;
import app.settings4.RendererSettingViewModel;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;
import com.drataro.upnpcontroller.widget.MultiTypeAdapter;

import java.util.ArrayList;

public class InternetRadioFragment extends Fragment {
    public static final String TAG = InternetRadioFragment.class.getName();

    public RendererSettingViewModel viewModel;

    public ImageView backButton;
    public TextView titleView;
    public RecyclerView listView;
    public View rootView;
    /**
     * Rows in display order, rebuilt by buildItems; index 1 is always channelRow, which
     * radioObserver relies on.
     */
    public final ArrayList<Object> items = new ArrayList<>();
    public Tile channelRow;
    public final int layoutMode = 1;

    /**
     * The first call finds no adapter and creates a MultiTypeAdapter with a vertical layout
     * manager. Later calls hand the same list to the installed adapter if it is a
     * MovableItemAdapter. With a null context, for example when the fragment is detached, nothing
     * is installed.
     */
    public final void refreshItems() {
        RecyclerView.Adapter adapter = listView.getAdapter();
        if (adapter instanceof MovableItemAdapter) {
            ((MovableItemAdapter) adapter).setItems(items);
        } else {
            Context context = getContext();
            if (context != null) {
                listView.setAdapter(new MultiTypeAdapter<>(items, UiUtils.createAdapterMap(context)));
                listView.setLayoutManager(new LinearLayoutManager(context));
            }
        }
    }

    private void onBackClicked(View v) {
        viewModel.openRadio();
    }

    private void onChannelChanged(Tile channel) {
        viewModel.setDisplayName(channel.getFirstLine());

    }

    /**
     * True only when the display name is non-null and non-empty, so the update and logout actions
     * stay disabled until a name exists.
     */
    private Boolean canUpdateChannels() {
        return! TextUtils.isEmpty(viewModel.getDisplayName());
    }
    private void updateRadioChannels() {
        viewModel.resetRenderer();

    }
    private void logOut() {
        viewModel.clearDisplayName();
    }
    private Boolean isDefaultStation() {
        return viewModel.isDefaultRadioEnabled();
    }
    private void setDefaultRadio(Boolean value) {
        viewModel.setDefaultRadioEnabled(value);
    }

    /**
     * A non-null value moves focus to the root container. Posting null afterwards consumes the
     * event, because this observer ignores null and LiveData would otherwise deliver the same
     * value again when observers are re-added in onResume.
     */
    public Observer<Boolean> connectionObserver = new Observer<Boolean>(){
        @Override
        public void onChanged(Boolean enable) {
            if (enable != null) {
                rootView.requestFocus();
                viewModel.nameSaved.postValue(null);
            }
        }
    };

    /**
     * Handles an edited name. Nothing happens for null, which is also what this observer posts
     * back at the end to mark the event as handled.
     */
    public Observer<Boolean> radioObserver = new Observer<Boolean>(){
        @Override
        public void onChanged(Boolean value) {
            if (value != null) {
                // The size check guards the get(1) below, which reads the channel Tile placed
                // second by buildItems.
                if (items.size() > 1) {
                    Object channel = items.get(1);
                    if (channel instanceof Tile) {
                        String name = viewModel.getDisplayName();
                        // The title is rewritten only when the name differs. The list is
                        // re-applied whenever a channel row exists.
                        if (name != null && name.equals( ((Tile) channel).getFirstLine()) == false) {
                            ((Tile) channel).setFirstLine( viewModel.getDisplayName());
                        }
                    }
                    refreshItems();
                }

                viewModel.nameEdited.postValue(null);
            }
        }
    };

    /**
     * Produces 6 rows, or 9 when magic audio is supported (spacer, header and on/off choice). The
     * single channelObserver supplier drives the visibility of both spacers and the enabled state
     * of both action rows, so all four follow the display name together.
     */
    public final void buildItems() {

        items.clear();
        items.add(new Setting(StringResources.tunein_radio_sign_in));
        // The Tile starts with the current display name. Tapping it stores the tile's first line
        // back as the display name.
        channelRow = new Tile(viewModel.getDisplayName()).setOnTap(channel -> onChannelChanged(channel));
        items.add(channelRow);

        Builder channelObserver = ()->canUpdateChannels();
        items.add(new Indicator(15).setVisibleSupplier(channelObserver));
        items.add(new MenuItem(StringResources.update_radio_channels, ()->updateRadioChannels()).setEnabledSupplier(channelObserver));
        items.add(new Indicator(15).setVisibleSupplier(channelObserver));
        items.add(new MenuItem(StringResources.logout, ()->logOut()).setEnabledSupplier(channelObserver));

        if (viewModel.isMagicAudioSupported() == true) {
            items.add(new Indicator(15));
            items.add(new Setting(StringResources.default_radio_stations));
            // The off/on labels are paired with a getter and setter that read and write the view
            // model's default-radio flag.
            items.add(new ChoicePreference<>(
                    new int[] {StringResources.off, StringResources.on},
                    ()->isDefaultStation(),
                    value->setDefaultRadio(value))
            );
        }
    }





    public final void initUi(Bundle savedInstanceState) {
        buildItems();
        refreshItems();
        titleView.setText(StringResources.internet_radio_setting);
        backButton.setOnClickListener(v-> onBackClicked(v));
    }



    public final void bindViews(View rootView) {

        // The field holds the cl_root child, not the inflated root passed in. connectionObserver
        // moves focus to this child.
        this.rootView = rootView.findViewById(ViewIds.cl_root);
        titleView = rootView.findViewById(ViewIds.tv_title);
        backButton = rootView.findViewById(ViewIds.iv_back);
        listView = rootView.findViewById(ViewIds.rv_list);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.fragment_setting, container, false);
        bindViews(rootView);
        // The view model must exist before initUi, because buildItems reads the display name and
        // feature flags from it.
        initViewModel();
        initUi(savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check covers a view that is destroyed before buildItems has assigned the row.
        if (channelRow != null) {
            channelRow.parentDetected = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        removeObservers();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Observers are tied to the resumed state. Each resume re-registers them, and LiveData
        // then redelivers its latest value, which is why handled events are reset to null.
        addObservers();
    }

    public final void removeObservers() {
        viewModel.nameSaved.removeObserver(connectionObserver);
        viewModel.nameEdited.removeObserver(radioObserver);
    }


    public final void addObservers() {
        viewModel.nameSaved.observe(this, connectionObserver);
        viewModel.nameEdited.observe(this, radioObserver);
    }
    public final void initViewModel() {
        viewModel = new ViewModelProvider(this).get(RendererSettingViewModel.class);
    }
}
