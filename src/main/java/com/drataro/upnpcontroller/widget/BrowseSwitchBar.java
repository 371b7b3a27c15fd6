/*
 * Shows up to three image buttons for switching between album, song and header views.
 * availableOptions is the allowed subset of allOptions in default order. updateButtons derives
 * each button's visibility, edge background and selected state from that list and selectedOption.
 * Clicks select an option and then notify optionListener, while updateAvailable and setSelected
 * change state without notifying. With hideSelected on, its default, the selected button is hidden
 * so only the alternatives show.
 */
package com.drataro.upnpcontroller.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.data.Theme;
import app.history.AppSettings;
import app.log.UiUtils;
import app.resources.AttributeIds;
import app.resources.Dimens;
import app.resources.LayoutRes;
import resources.StyleableIds;
import app.resources.ViewIds;
import app.settings.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BrowseSwitchBar extends FrameLayout {

    public final ArrayList<SwitchOption> allOptions;
    public final ArrayList<SwitchOption> availableOptions;
    public OptionClickListener optionListener;
    public Context context;
    public SwitchOption selectedOption;
    public ImageView albumButton;
    public ImageView songButton;
    public ImageView headerButton;
    /**
     * Default false; when set, updateButtons gives every button the same fixed square size.
     */
    public boolean largeButtons;
    /**
     * Default true; while set, the selected option's button is gone and applyColorThemeBackground
     * never applies.
     */
    public boolean hideSelected;

    public BrowseSwitchBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        allOptions = new ArrayList<>(Arrays.asList(SwitchOption.ALBUM, SwitchOption.SONG, SwitchOption.HEADER));
        availableOptions = new ArrayList<>(allOptions);
        // initView must come before setAttributeSet, which reads the context field that initView
        // assigns. updateButtons comes last because it needs the buttons and both attribute flags.
        selectedOption = SwitchOption.ALBUM;

        initView(context);
        setAttributeSet(attrs);
        updateButtons();
    }

    public BrowseSwitchBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        allOptions = new ArrayList<>(Arrays.asList(SwitchOption.ALBUM, SwitchOption.SONG, SwitchOption.HEADER));
        availableOptions = new ArrayList<>(allOptions);
        selectedOption = SwitchOption.ALBUM;

        initView(context);
        setAttributeSet(attrs);
        updateButtons();
    }

    private void onAlbumClicked(View view) {
        // The listener gets the clicked option, not whatever setSelected ends up storing.
        SwitchOption selectedOption = SwitchOption.ALBUM;

        setSelected(selectedOption);

        if (optionListener != null) {
            optionListener.onOptionClicked(selectedOption);
        }
    }

    private void onSongClicked(View view) {
        SwitchOption selectedOption = SwitchOption.SONG;

        setSelected(selectedOption);

        if (optionListener != null) {
            optionListener.onOptionClicked(selectedOption);
        }
    }

    private void onHeaderClicked(View view) {
        SwitchOption selectedOption = SwitchOption.HEADER;

        setSelected(selectedOption);

        if (optionListener != null) {
            optionListener.onOptionClicked(selectedOption);
        }
    }

    private void setAttributeSet(AttributeSet attrs) {
        // Unset attributes give hideSelected true and largeButtons false; the array is recycled
        // even if a read throws.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.BrowseSwitchBar, 0, 0);

        try {
            hideSelected = ta.getBoolean(StyleableIds.BrowseSwitchBar_widget_hide_selected, true);
            largeButtons = ta.getBoolean(StyleableIds.BrowseSwitchBar_large_button, false);
        } finally {
            ta.recycle();
        }
    }

    public final void initView(Context context) {
        this.context = context;

        View.inflate(context, LayoutRes.widget_browse_switch_bar, this);

        albumButton = findViewById(ViewIds.iv_widget_album);
        songButton = findViewById(ViewIds.iv_widget_song);
        headerButton = findViewById(ViewIds.iv_widget_header);
        albumButton.setOnClickListener(this::onAlbumClicked);
        songButton.setOnClickListener(this::onSongClicked);
        headerButton.setOnClickListener(this::onHeaderClicked);
    }

    /**
     * Compares as sets: sizes must match and each new option must already be available, so order
     * is ignored ([SONG, ALBUM] matches [ALBUM, SONG]). Null never matches, and [ALBUM, ALBUM]
     * matches [ALBUM, SONG].
     */
    public boolean sameAvailable(List<SwitchOption> newAvailableOptions) {
        if (newAvailableOptions == null || newAvailableOptions.size() != availableOptions.size()) {
            return false;
        }

        for (SwitchOption option : newAvailableOptions) {
            if (!availableOptions.contains(option)) {
                return false;
            }
        }

        return true;
    }

    public int getAvailableCount() {
        return availableOptions.size();
    }

    public SwitchOption getSelected() {
        return selectedOption;
    }

    /**
     * A null list hides every button and clears the selection. Otherwise the default order is kept
     * and newSelectedOption is applied, falling back to the first available option, e.g. allowed
     * [HEADER, SONG] with null shows [SONG, HEADER] and selects SONG. Neither path notifies
     * optionListener.
     */
    public void updateAvailable(List<SwitchOption> allowedOptions, SwitchOption newSelectedOption) {
        if (allowedOptions == null) {
            availableOptions.clear();
            selectedOption = null;
            updateButtons();
        } else {
            // keep only the allowed options, in the default order
            ArrayList<SwitchOption> removedOptions = new ArrayList<>(allOptions);
            removedOptions.removeAll(allowedOptions);
            availableOptions.clear();
            availableOptions.addAll(allOptions);
            availableOptions.removeAll(removedOptions);

            setSelected(newSelectedOption);
        }
    }

    /**
     * Index and size refer to the visible buttons: one button gets the center background, two get
     * center then right, and three get left, center and right.
     */
    public final void setButtonBackground(ImageView button, int index, int size) {
        if (size <= 1) {
            button.setBackgroundResource(UiUtils.resolveResourceId(context, AttributeIds.view_selector_center_background));
        } else if (index != 0 || size == 2) {
            if (index >= 2 || index == size - 1) {
                button.setBackgroundResource(UiUtils.resolveResourceId(context, AttributeIds.view_selector_right_background));
            } else {
                button.setBackgroundResource(UiUtils.resolveResourceId(context, AttributeIds.view_selector_center_background));
            }
        } else {
            button.setBackgroundResource(UiUtils.resolveResourceId(context, AttributeIds.view_selector_left_background));
        }
    }

    public final void updateButtons() {
        // E.g. with all three available, SONG selected and hideSelected on, this leaves [ALBUM,
        // HEADER]: album is drawn as center, header as right, and song is gone.
        ArrayList<SwitchOption> filteredOptions = new ArrayList<>(availableOptions);

        if (hideSelected) {
            filteredOptions.remove(selectedOption);
        }

        updateButton(albumButton, SwitchOption.ALBUM, filteredOptions);
        updateButton(songButton, SwitchOption.SONG, filteredOptions);
        updateButton(headerButton, SwitchOption.HEADER, filteredOptions);

        // All three buttons are resized, hidden ones included; a button without layout params
        // keeps its size.
        if (largeButtons && (context != null)) {
            int size = (int) context.getResources().getDimension(Dimens.switch_bar_large_btn_size);
            ViewGroup.LayoutParams layoutParams;

            layoutParams = albumButton.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = size;
                layoutParams.height = size;
                albumButton.setLayoutParams(layoutParams);
            }

            layoutParams = songButton.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = size;
                layoutParams.height = size;
                songButton.setLayoutParams(layoutParams);
            }

            layoutParams = headerButton.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = size;
                layoutParams.height = size;
                headerButton.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * The segment background is set first and may be replaced by applyColorThemeBackground; only
     * when that returns false is the selection shown through the view's selected state.
     */
    public final void updateButton(ImageView button, SwitchOption option, ArrayList<SwitchOption> filteredOptions) {
        if (filteredOptions.contains(option)) {
            button.setVisibility(VISIBLE);
            setButtonBackground(button, filteredOptions.indexOf(option), filteredOptions.size());
            if (!applyColorThemeBackground(button, option == selectedOption)) {
                button.setSelected(option == selectedOption);
            }
        } else {
            button.setVisibility(GONE);
        }
    }

    /**
     * Applies only for the black, amber and white themes with hideSelected off. It replaces the
     * segment background with the center selector for the selected button and the inactive one for
     * the others. Settings are read on each call, so a theme change shows at the next
     * updateButtons.
     */
    public final boolean applyColorThemeBackground(ImageView button, boolean selected) {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        if ((settings.getColorTheme() == Theme.BLACK.getCode() || settings.getColorTheme() == Theme.AMBER.getCode() || settings.getColorTheme() == Theme.WHITE.getCode()) && !hideSelected && context != null) {
            button.setBackgroundResource(UiUtils.resolveResourceId(context, selected ? AttributeIds.view_selector_center_background : AttributeIds.view_selector_inactive_background));
            return true;
        } else {
            return false;
        }
    }

    public void setOnOptionClickedListener(OptionClickListener listener) {
        optionListener = listener;
    }

    public void setSelected(SwitchOption newSelectedOption) {
        // A null or unavailable option falls back to the first available one, or to null when none
        // is available; no listener is notified.
        if (!availableOptions.contains(newSelectedOption)) {
            newSelectedOption = availableOptions.size() > 0 ? availableOptions.get(0) : null;
        }

        selectedOption = newSelectedOption;

        updateButtons();
    }

    public interface OptionClickListener {
        void onOptionClicked(SwitchOption selectedOption);
    }

    public enum SwitchOption {
        ALBUM(0),
        SONG(1),
        HEADER(2);

        public final int code;

        SwitchOption(int code) {
            this.code = code;
        }

        /**
         * Returns null for any code other than 0, 1 or 2.
         */
        public static SwitchOption fromCode(int code) {
            for (SwitchOption option : SwitchOption.values()) {
                if (option.getCode() == code) {
                    return option;
                }
            }

            return null;
        }

        public int getCode() {
            return code;
        }
    }
}
