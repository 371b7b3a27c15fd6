/*
 * Builds and maintains a settings screen for the current renderer as a RecyclerView list whose
 * rows are plain objects kept in the shared items list. Null entries hold the positions of rows
 * that are not shown. Each row reads and writes its value through small private accessors that
 * forward to RendererViewModel2. onCreateView inflates and wires the view. LiveData observers are
 * attached in onResume and removed in onPause, and their callbacks rebuild the whole list, patch
 * single rows or ask the adapter to redraw. Resampling rows sit after a marker row and can be cut
 * and rebuilt on their own, while a blank placeholder row is kept last. Adapter redraws are held
 * back while a slider is dragged and replayed shortly afterwards.
 */
package app.settings2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.log.Logger;
import app.log.UiUtils;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;
import com.drataro.upnpcontroller.widget.MultiTypeAdapter;

import app.resources.AttributeIds;
import app.resources.ConfigIds;
import app.resources.Dimens;
import app.resources.LayoutRes;
import app.resources.StringResources;
import app.resources.ViewIds;

import app.data.AudioOutput;
import app.data.Builder;
import app.data.ClockType;
import app.data.OutputMode;
import app.data.SyncMode;

import app.settings.ConfigManager;

import app.history.AppSettings;

import app.settings3.ChoicePreference;
import app.settings3.ChoiceQueue;
import app.settings3.Indicator;
import app.settings3.MenuItem;
import app.settings3.Option;
import app.settings3.ProgressConfig;
import app.settings3.Setting;
import app.settings3.Tile;
import app.settings3.TopProgressConfig;

import app.settings4.RendererViewModel2;

import app.player.PlayerController;

import app.remote.AudioFormat;
import app.remote.BitDepthSelection;
import app.remote.DeviceInfo;
import app.remote.DopMode;
import app.remote.ToggleMode;
import app.remote.VendorChecks;

import java.util.ArrayList;

/**
 * Instances are meant to come from newInstance, so the renderer id and about text arrive as
 * arguments. Every row callback and observer dereferences viewModel, so none of them may run
 * before onCreateView has called initViewModel.
 */
public class SettingsFragment extends Fragment {
    /**
     * Used both as the log tag and as the back stack entry name that popBackStackOrClose compares
     * against the top entry.
     */
    public static final String TAG = SettingsFragment.class.getName();
    /**
     * Non-null only while the volume-control warning is showing. onDismissed resets it to null. A
     * non-null value both blocks a second dialog and lets a non-TRUE update dismiss the open one.
     */
    public Dialog warningDialog;
    /**
     * Scoped to this fragment by initViewModel. All row getters and setters, and several observed
     * LiveData fields, go through it.
     */
    public RendererViewModel2 viewModel;
    public View rootView;
    public TextView titleView;
    public ImageView backButton;
    public RecyclerView listView;
    public Tile nameItem;
    /**
     * Set true in onSaveInstanceState and back to false in onCreateView and onResume.
     * onDestroyView passes it to viewModel.onSourceDisconnected, so the view model learns whether
     * the view is going away after a state save.
     */
    public boolean stateSaved;
    /**
     * The resampling on/off row. It doubles as the marker after which every row except the
     * placeholder belongs to the resampling section that removeStaleItems cuts away. It is null
     * until addDsdSettings creates it, and buildSettingsList resets it to null before each full
     * rebuild so a fresh marker is made for the fresh list.
     */
    public Object resamplingItem;
    /**
     * Blank trailing row of the full list. addDsdSettings removes it before appending resampling
     * rows and adds it back afterwards, so it stays the last entry.
     */
    public Object placeholderItem;
    /**
     * False while a slider is being dragged. notifyAdapterChanged then only records pendingNotify
     * instead of redrawing, so the list does not rebind under the user's finger.
     */
    public boolean notifyEnabled = true;
    /**
     * Set when a redraw was requested while notifyEnabled was false. It is cleared by a real
     * notifyDataSetChanged call or by updateAdapter.
     */
    public boolean pendingNotify = false;

    /**
     * Row list given to the adapter. The builders add null for every hidden row, so the number of
     * slots per section does not depend on what the renderer supports. That keeps aboutIndex and
     * nameIndex pointing at the right rows.
     */
    public final ArrayList<Object> items = new ArrayList<>();

    /**
     * Added in setupFragment and removed in onDestroyView, so one registration exists per view
     * lifetime. Each back stack change re-evaluates whether resampling should be enabled.
     */
    public final FragmentManager.OnBackStackChangedListener backStackListener = this::popBackStackOrClose;

    /**
     * In buildSettingsList the third entry is the about row, or null when there is no about text:
     * it comes after the Indicator at 0 and the power slot at 1. updateAboutItem overwrites this
     * slot in place.
     */
    public final int aboutIndex = 2;
    /**
     * In buildSettingsList the name Tile follows the indicator, power, about and name-header
     * entries. In the limited list this slot is null, which dataUpdateObserver skips through its
     * instanceof Tile check.
     */
    public final int nameIndex = 4;

    /**
     * Passes every new current-renderer UUID, null included, straight to the view model without a
     * null check.
     */
    public final Observer<String> uuidObserver = new Observer<String>() {
        @Override
        public void onChanged(String uuid) {
            viewModel.setRendererName(uuid);
        }
    };

    /**
     * Attached to rendererVolumeControlMode. Only non-null modes cause a redraw.
     */
    public final Observer<ToggleMode> volumeModeObserver = this::onVolumeModeChanged;

    /**
     * Rebuilds only the resampling section when the resampling switch changes. Rows after the
     * marker are dropped, and addDsdSettings appends the rows for the new state, or returns right
     * after the switch row when resampling is off. The adapter then redraws. The guards skip all
     * of this before an adapter exists, and when the full list would not contain the section at
     * all, using the same test buildSettingsList uses.
     */
    public final Observer<Boolean> resamplingEnableObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean enabled) {
            if (enabled != null &&
                    listView != null &&
                    listView.getAdapter() != null &&
                    isSamplingSupported() && viewModel.hasResolvedS()) {
                // Clearing first matters: addDsdSettings only appends, so without this step the
                // rate rows would be duplicated on every toggle.
                removeStaleItems();
                addDsdSettings();
                notifyAdapterChanged();
            }
        }
    };

    /**
     * Shared by many Integer LiveData fields in registerObservers. Any non-null value just
     * redraws, because the rows re-read their values through their getter references.
     */
    public final Observer<Integer> integerObserver = this::onFrontPanelChanged;

    /**
     * Shared the same way by the Boolean LiveData fields. A null value is ignored.
     */
    public final Observer<Boolean> flagObserver = this::onBooleanChanged;

    /**
     * Shared by the two clock-source LiveData fields.
     */
    public final Observer<String> stringObserver = this::onStringChanged;

    /**
     * Fires when rendererIdLive changes. Because observers are re-added in every onResume,
     * LiveData also redelivers its stored value then, so the list is rebuilt and pushed to the
     * adapter on each resume. The title is set after the rebuild from the view model's display
     * name.
     */
    public Observer<String> deviceNameObserver = new Observer<String>() {
        @Override
        public void onChanged(String name) {
            // refreshItemList chooses between the full and the limited list, and updateAdapter
            // hands the result to the RecyclerView.
            refreshItemList();
            updateAdapter();
            titleView.setText(viewModel.getDisplayName());
        }
    };

    /**
     * Replaces only the about row. It then posts null so that, when the observer is re-added,
     * LiveData delivers null instead of repeating the refresh. That null delivery is ignored by
     * the check below.
     */
    public Observer<Boolean> sourceObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean updated) {
            if (updated != null) {
                updateAboutItem();
                viewModel.valuesChanged.postValue(null);
            }
        }
    };

    /**
     * Updates the title and the name tile in place when the display name changes, without
     * rebuilding the list. It then posts null to nameReset so the same update is not replayed on
     * re-registration.
     */
    public Observer<Boolean> dataUpdateObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean updated) {
            if (updated != null) {
                String name = viewModel.getDisplayName();
                titleView.setText(name);
                // The size check guards against a list that is still empty before the first build.
                if (items.size() > nameIndex) {
                    Object item = items.get(nameIndex);
                    // A null name leaves the tile untouched. The limited list holds null at this
                    // slot, so it fails the instanceof test.
                    if (item instanceof Tile && name != null) {
                        Tile tile = (Tile) item;
                        // The adapter is only reset when the text really differs. For example, a
                        // tile already showing "Room A" that receives "Room A" causes no
                        // updateAdapter call.
                        if (!name.equals(tile.getFirstLine())) {
                            tile.setFirstLine(name);
                            updateAdapter();
                        }
                    }
                }
                viewModel.nameReset.postValue(null);
            }
        }
    };

    /**
     * Pulls focus back to the root layout when settingsRefresh fires, then clears the value with
     * null so the focus request does not repeat on the next registration.
     */
    public Observer<Boolean> focusObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean focus) {
            if (focus != null) {
                rootView.requestFocus();
                viewModel.settingsRefresh.postValue(null);
            }
        }
    };

    /**
     * Redraws on a non-null volumeLive value and then posts null. The one-shot pattern is the same
     * as in the other observers: the redelivered null is ignored.
     */
    public Observer<Boolean> bitDepthObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean value) {
            if (value != null) {
                notifyAdapterChanged();
                viewModel.volumeLive.postValue(null);
            }
        }
    };

    /**
     * Shows the volume-control warning when volumeReset carries Boolean.TRUE, and dismisses an
     * open dialog for any other value. A null context, as when the fragment is detached, skips
     * both branches.
     */
    public Observer<Boolean> dialogObserver = new Observer<Boolean>() {
        // Runs for the OK button and for dismissals from the else branch alike. Clearing
        // warningDialog lets the next TRUE build a new dialog. Posting null stores null, so a
        // re-attached observer neither reopens nor re-dismisses anything.
        private void onDismissed(DialogInterface dialog) {
            warningDialog = null;
            viewModel.volumeReset.postValue(null);
        }

        @Override
        public void onChanged(Boolean value) {
            Context context = getContext();
            if (context != null) {
                // This compares references with Boolean.TRUE. Null and FALSE both fall through to
                // the dismiss branch.
                if (value == Boolean.TRUE) {
                    // Prevents a second dialog from stacking when TRUE is delivered again while
                    // the first one is still open.
                    if (warningDialog == null) {
                        int themeId = UiUtils.resolveResourceId(context, AttributeIds.dialog_theme);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, themeId);
                        builder.setTitle(StringResources.warning);
                        builder.setMessage(StringResources.disable_volume_control_warning);
                        // With cancelable false, back presses and outside touches do not close the
                        // dialog. Only the positive button does, which AlertDialog buttons do by
                        // default even with a null listener.
                        builder.setCancelable(false);
                        builder.setPositiveButton(StringResources.ok, null);
                        warningDialog = builder.create();
                        // The dismiss listener is attached before show, so every way the dialog
                        // closes runs onDismissed.
                        warningDialog.setOnDismissListener(dialog -> onDismissed(dialog));
                        warningDialog.show();
                    }
                } else if (warningDialog != null) {
                    // dismiss triggers the listener above, which clears the field and resets
                    // volumeReset.
                    warningDialog.dismiss();
                }
            }
        }
    };

    /**
     * Backs the two-choice active-output row used when hasFlagW holds. setActiveOutputMode writes
     * the same view model field for the three-choice USB variant.
     */
    private void setActiveOutput(Integer mode) {
        viewModel.setDigitalOut(mode);
    }

    /**
     * The getTarget and setTarget pairs, like the getResampling and setResampling pairs, each back
     * one per-rate resampling row in addDsdSettings by forwarding to the view model field for that
     * source rate.
     */
    private Integer getTarget88k2() {
        return viewModel.getResampling88k2();
    }

    private Integer getActiveOutputMode() {
        return viewModel.getDigitalOut();
    }

    private void setTarget88k2(Integer value) {
        viewModel.setResampling88k2(value);
    }

    private void setActiveOutputMode(Integer mode) {
        viewModel.setDigitalOut(mode);
    }

    private Integer getTarget48k() {
        return viewModel.getResampling48k();
    }

    /**
     * Backs the on/off digital output row that buildSettingsList shows when neither hasFlagW nor
     * USB mode holds.
     */
    private Boolean isDigitalOutputEnabled() {
        return viewModel.isDigitalOutNotAnalog();
    }

    private void setTarget48k(Integer value) {
        viewModel.setResampling48k(value);
    }

    /**
     * Bound to the power Option of the full list and forwards the switch state to
     * onOutputDisconnected. setVolumeControlPower does the same for the limited list.
     */
    private void setMuteEnabled(boolean enabled) {
        viewModel.onOutputDisconnected(enabled);
    }

    private Integer getTarget44k1() {
        return viewModel.getResampling44k1();
    }

    private void setDigitalOutputEnabled(Boolean enabled) {
        viewModel.setSpdif(enabled);
    }

    private void setTarget44k1(Integer value) {
        viewModel.setResampling44k1(value);
    }

    private Integer getMqaMode() {
        return viewModel.getMqaMode();
    }

    private BitDepthSelection getBitDepth() {
        return viewModel.getResamplingBitDepth();
    }

    private void setMqaMode(Integer mode) {
        viewModel.setMqaMode(mode);
    }

    private void setBitDepth(BitDepthSelection depth) {
        viewModel.setResamplingBitDepth(depth);
    }

    private Boolean isStreamingEnabled() {
        return viewModel.getMagicPlay();
    }

    /**
     * Builds the heading of the resampling row in USB mode from the current digital output. For
     * example, a code mapping to AudioOutput.USB gives the usb, audio and re_sampling strings
     * joined by single spaces. SPDIF selects the spdif string, and every other code, including an
     * unmatched one, selects analog.
     */
    private String getDigitalOutLabel() {
        AudioOutput output = AudioOutput.fromCode(viewModel.getDigitalOut());
        return (output == AudioOutput.USB ? getString(StringResources.usb) :
                getString(output == AudioOutput.SPDIF ? StringResources.spdif : StringResources.analog)) + " " +
                getString(StringResources.audio) + " " +
                getString(StringResources.re_sampling);
    }

    private void setStreamingEnabled(Boolean enabled) {
        viewModel.setMagicPlay(enabled);
    }

    private Boolean isResamplingEnabled() {
        return viewModel.getResamplingEnable();
    }

    private Boolean isRoonEnabled() {
        return viewModel.getRoonEnable();
    }

    private void setResamplingEnabled(Boolean enabled) {
        viewModel.setResamplingEnable(enabled);
    }

    private void setRoonEnabled(Boolean enabled) {
        viewModel.setRoon(enabled);
    }

    private DopMode getDsd2PcmMode() {
        return viewModel.getDsd2PcmMode();
    }

    private Boolean isMultiRoomEnabled() {
        return viewModel.getSongCastEnable();
    }

    private void setDsd2PcmMode(DopMode mode) {
        viewModel.setDsd2PcmMode(mode);
    }

    private void setMultiRoomEnabled(Boolean enabled) {
        viewModel.setSongCast(enabled);
    }

    /**
     * True only for DopMode.ENABLE. It drives the visibility of the three DSD-to-PCM rate rows, so
     * they follow the DSD choice row above them.
     */
    private Boolean isDsdPcmEnabled() {
        return viewModel.getDsd2PcmMode() == DopMode.ENABLE;
    }

    private void startListenToSender() {
        viewModel.openSongCast();
    }

    private DopMode getDsdPcmRate() {
        return viewModel.getDsdFreq();
    }

    /**
     * The back arrow asks the view model to open the renderer options rather than popping the
     * fragment itself.
     */
    private void onBackClicked(View view) {
        viewModel.openRendererOptions();
    }

    /**
     * Used by the about row that buildSettingsList creates. updateAboutItem binds
     * openUpdatedRendererAbout, which does the same.
     */
    private void openRendererAbout(String name) {
        viewModel.openRendererAbout(name);
    }

    private void setDsdPcmRate(DopMode dsdFreq) {
        viewModel.setDsdFreq(dsdFreq);
    }

    private void startVeltabexSetting() {
        viewModel.openVeltabex();
    }

    private Boolean isSongCastEnabled() {
        return viewModel.getSongCastEnable();
    }

    /**
     * Visibility for the native DSD512 and DSD256 rows in USB mode. It hides them whenever the
     * digital output code equals the SPDIF code.
     */
    private Boolean isNotSpdif() {
        return viewModel.getDigitalOut() != AudioOutput.SPDIF.getCode();
    }

    private void startSpotifySetting() {
        viewModel.openSpotify();
    }

    private Boolean isExternalClock() {
        return viewModel.getExternalClock();
    }

    private Integer getDsd512() {
        return viewModel.getDsd512();
    }

    private void startPlexSetting() {
        viewModel.openPlex();
    }

    private void setExternalClock(Boolean enabled) {
        viewModel.setExternalClock(enabled);
    }

    private void setDsd512(Integer value) {
        viewModel.setDsd512(value);
    }

    private Boolean isAutoCheckFirmware() {
        return viewModel.getAutoCheckFirmware();
    }

    private ClockType getClockSource() {
        return viewModel.getPlaybackClockSource();
    }

    private Integer getDsd256Native() {
        return viewModel.getDsd256();
    }

    private void setAutoCheckFirmware(Boolean enabled) {
        viewModel.setAutoCheckFirmware(enabled);
    }

    private void setPlaybackClock(ClockType clockType) {
        viewModel.setPlaybackClockSource(clockType);
    }

    private void setDsd256Native(Integer value) {
        viewModel.setDsd256(value);
    }

    private Integer getFpBrightness() {
        return viewModel.getFpBrightness();
    }

    private SyncMode getOutputClock() {
        return viewModel.getOutputClockSource();
    }

    /**
     * True only in USB mode with SPDIF selected. isSpdifOutput runs the identical test, and
     * isNotSpdifUsable is its exact negation.
     */
    private Boolean isSpdifDsd() {
        return viewModel.isUsbMode() && viewModel.getDigitalOut() == AudioOutput.SPDIF.getCode();
    }

    private void setFpBrightness(Integer brightness) {
        viewModel.setFpBrightness(brightness);
    }

    private void setOutputClock(SyncMode mode) {
        viewModel.setOutputClockSource(mode);
    }

    /**
     * By De Morgan this equals !(isUsbMode && digitalOut == SPDIF). For example, it is true
     * outside USB mode whatever output is selected.
     */
    private Boolean isNotSpdifUsable() {
        return !viewModel.isUsbMode() || viewModel.getDigitalOut() != AudioOutput.SPDIF.getCode();
    }

    private Integer getFpMode() {
        return viewModel.getFpMode();
    }

    /**
     * One of three enabled suppliers for the output-clock variants. At most one of
     * isDiscreteClock, isOcxoClock and isExternalClockSelected holds at a time, and none holds for
     * any other or null clock source.
     */
    private Boolean isDiscreteClock() {
        return ClockType.DISCRETE == viewModel.getPlaybackClockSource();
    }

    private Integer getDsd256() {
        return viewModel.getDsd256();
    }

    private void setFpMode(Integer mode) {
        viewModel.setFpMode(mode);
    }

    /**
     * Folds the stored source onto the two-choice OCXO variant. For example, a stored EXTERNAL is
     * shown as INTERNAL here, because anything other than DISABLE maps to INTERNAL.
     */
    private SyncMode getOutputClockInternal() {
        return viewModel.getOutputClockSource() != SyncMode.DISABLE ?
                SyncMode.INTERNAL : SyncMode.DISABLE;
    }

    private void setDsd256(Integer value) {
        viewModel.setDsd256(value);
    }

    private Integer getIdleSleep() {
        return viewModel.getSleepTimer();
    }

    private void setOutputClockInternal(SyncMode mode) {
        viewModel.setOutputClockSource(mode);
    }

    private Integer getDsd128() {
        return viewModel.getDsd128();
    }

    private void setIdleSleep(Integer mode) {
        viewModel.setSleepTimer(mode);
    }

    /**
     * Tapping the name tile sends the tile's current first line to the view model as the new
     * display name.
     */
    private void renameDevice(Tile item) {
        viewModel.setDisplayName(item.getFirstLine());
    }

    private void setDsd128(Integer value) {
        viewModel.setDsd128(value);
    }

    private Boolean isNetworkLed() {
        return viewModel.getNetworkLed();
    }

    private Boolean isOcxoClock() {
        return ClockType.OCXO == viewModel.getPlaybackClockSource();
    }

    private Integer getDsd64() {
        return viewModel.getDsd64();
    }

    private void setNetworkLed(Boolean enabled) {
        viewModel.setNetworkLed(enabled);
    }

    /**
     * Mirror of getOutputClockInternal for the external-clock variant. A stored INTERNAL is shown
     * as EXTERNAL.
     */
    private SyncMode getOutputClockExternal() {
        return viewModel.getOutputClockSource() != SyncMode.DISABLE ?
                SyncMode.EXTERNAL : SyncMode.DISABLE;
    }

    private void setDsd64(Integer value) {
        viewModel.setDsd64(value);
    }

    private Boolean isVolumeControl() {
        return viewModel.isVolumeControlOn();
    }

    private void setOutputClockExternal(SyncMode mode) {
        viewModel.setOutputClockSource(mode);
    }

    private Boolean isSpdifOutput() {
        return viewModel.isUsbMode() && viewModel.getDigitalOut() == AudioOutput.SPDIF.getCode();
    }

    private void setVolumeControl(Boolean enabled) {
        viewModel.setVolumeControl(enabled);
    }

    private Boolean isExternalClockSelected() {
        return ClockType.EXTERNAL == viewModel.getPlaybackClockSource();
    }

    /**
     * Runs on every back stack change. Resampling stays enabled only while the top entry's name
     * equals TAG. An empty back stack or another entry on top disables it. A null activity, as
     * when the fragment is detached, leaves the state unchanged.
     */
    private void popBackStackOrClose() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            boolean handled = false;
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            int entryCount = fragmentManager.getBackStackEntryCount();
            if (entryCount > 0) {
                // Only the newest entry counts. A TAG entry lower in the stack still leads to
                // disableResampling.
                handled = TAG.equals(fragmentManager.getBackStackEntryAt(entryCount - 1).getName());
            }
            if (handled) {
                viewModel.enableResampling();
            } else {
                viewModel.disableResampling();
            }
        }
    }

    private void startDigitalAudioOutput() {
        viewModel.openOutput();
    }

    private Boolean isInvertPhase() {
        return viewModel.getInvertPhase();
    }

    /**
     * Null modes are ignored. This lets one-shot resets to null arrive without causing a redraw.
     */
    private void onVolumeModeChanged(ToggleMode mode) {
        if (mode != null) {
            notifyAdapterChanged();
        }
    }

    /**
     * Several enabled suppliers, for the volume-related rows, read isVolumeControlOn. Those rows
     * therefore follow the volume control switch without a rebuild.
     */
    private Boolean isLeedhVolEnabled() {
        return viewModel.isVolumeControlOn();
    }

    private void setInvertPhase(Boolean enable) {
        viewModel.setInvertPhase(enable);
    }

    /**
     * Bound as integerObserver, so it serves every Integer LiveData that registerObservers
     * attaches it to.
     */
    private void onFrontPanelChanged(Integer value) {
        if (value != null) {
            notifyAdapterChanged();
        }
    }

    private Boolean isLeedhVol() {
        return viewModel.getLeedhVol();
    }

    private Boolean isUltraSonicFilter() {
        return viewModel.getUsFilterDsd();
    }

    private void onBooleanChanged(Boolean enabled) {
        if (enabled != null) {
            notifyAdapterChanged();
        }
    }

    private void setLeedhVol(Boolean enable) {
        viewModel.setLeedhVol(enable);
    }

    private void setUltraSonicFilter(Boolean enable) {
        viewModel.setUsFilterDsd(enable);
    }

    private void onStringChanged(String value) {
        if (value != null) {
            notifyAdapterChanged();
        }
    }

    private Boolean isLeedhVolChoiceEnabled() {
        return viewModel.isVolumeControlOn();
    }

    private void startInternetRadio() {
        viewModel.openRadio();
    }

    private void openUpdatedRendererAbout(String name) {
        viewModel.openRendererAbout(name);
    }

    private Boolean isMaxVolEnabled() {
        return viewModel.isVolumeControlOn();
    }

    private void openTidalSettings() {
        viewModel.openTidal();
    }

    private int getMaxVolume() {
        return viewModel.getMaxVolume();
    }

    private void setVolumeControlPower(boolean enabled) {
        viewModel.onOutputDisconnected(enabled);
    }

    private void setMaxVolumeValue(int value) {
        viewModel.setMaxVolume(value);
    }

    private void openTidalSettingsFromMenu() {
        viewModel.openTidal();
    }

    private void setMaxVolumeLevel(int value) {
        viewModel.setMaxVolume(value);
    }

    private void openVeltabexSettings() {
        viewModel.openVeltabex();
    }

    /**
     * Passed to the max-volume ProgressConfig through setFormatter. A true argument (tracking)
     * turns notifications off, and false turns them back on and replays a deferred redraw.
     */
    private void setSliderDisabled(boolean tracking) {
        setNotifyEnabled(!tracking);
    }

    /**
     * Operator precedence groups this as (isUsbMode && digitalOut != SPDIF) || isDsdMode. For
     * example, DSD mode alone makes it true even with SPDIF selected.
     */
    private Boolean isNativePcmAvailable() {
        return viewModel.isUsbMode() && viewModel.getDigitalOut() != AudioOutput.SPDIF.getCode() || viewModel.isDsdMode();
    }

    private Boolean isMaxVolSliderEnabled() {
        return viewModel.isVolumeControlOn();
    }

    /**
     * Comparing with Boolean.TRUE treats a null resampling flag as false instead of unboxing it.
     */
    private Boolean isAnalogResampling() {
        return viewModel.getResamplingEnable() == Boolean.TRUE && !viewModel.isUsbMode() && !viewModel.isDsdMode();
    }

    private int getAnalogBalance() {
        return viewModel.getAnalogBalance();
    }

    private Integer getResampling384k() {
        return viewModel.getResampling384k();
    }

    /**
     * Adds an explicit sign for positive balance values. For example, 5 gives "+5", 0 gives "0"
     * and -3 gives "-3". The config argument is not read.
     */
    public static String formatBalanceText(int value, ProgressConfig config) {
        return value > 0 ? "+" + value : String.valueOf(value);
    }

    private void setResampling384k(Integer value) {
        viewModel.setResampling384k(value);
    }

    private void setAnalogBalanceFromSlider(int value) {
        viewModel.setAnalogBalance(value);
    }

    private Integer getResampling352k8() {
        return viewModel.getResampling352k8();
    }

    private void setAnalogBalanceFromDrag(int value) {
        viewModel.setAnalogBalance(value);
    }

    private void setResampling352k8(Integer value) {
        viewModel.setResampling352k8(value);
    }

    /**
     * Same role as setSliderDisabled, for the balance slider.
     */
    private void setSliderLocked(boolean tracking) {
        setNotifyEnabled(!tracking);
    }

    private Integer getResampling192k() {
        return viewModel.getResampling192k();
    }

    private Boolean isAnalogLevelLow() {
        return viewModel.getAnalogAudioLevel();
    }

    private void setResampling192k(Integer value) {
        viewModel.setResampling192k(value);
    }

    private void setAnalogLevelToggle(Boolean low) {
        viewModel.setAnalogAudioLevel(low);
    }

    private Integer getResampling176k4() {
        return viewModel.getResampling176k4();
    }

    private Boolean isDeEmphasis() {
        return viewModel.getDeemphasis();
    }

    private void setResampling176k4(Integer value) {
        viewModel.setResampling176k4(value);
    }

    private void setDeEmphasis(Boolean enable) {
        viewModel.setDeemphasis(enable);
    }

    private Integer getResampling96k() {
        return viewModel.getResampling96k();
    }

    private Integer getActiveOutput() {
        return viewModel.getDigitalOut();
    }

    private void setResampling96k(Integer value) {
        viewModel.setResampling96k(value);
    }

    /**
     * The two argument keys must match the ones readArguments reads back in onCreateView. Using
     * Bundle arguments lets the values survive fragment recreation.
     */
    public static SettingsFragment newInstance(String uuid, String about) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ID_KEY", uuid);
        bundle.putString("ABOUT_KEY", about);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Depends only on the config flag, with no server check unlike the other support tests. It is
     * false while the fragment has no context.
     */
    public boolean isVolumeControlSupported() {
        Context context = getContext();
        return context != null && context.getResources().getBoolean(ConfigIds.setting_support_show_volume_control);
    }

    /**
     * Needs both the config flag and a current server that passes VendorChecks.isAllowedForVolume.
     * It is false when the fragment is detached or no server is selected.
     */
    public boolean isSleepSupported() {
        Context context = getContext();
        if (context != null && context.getResources().getBoolean(ConfigIds.setting_support_sleep)) {
            DeviceInfo info = PlayerController.getInstance().getCurrentServer();
            if (info != null && VendorChecks.isAllowedForVolume(info)) {
                return true;
            }
        }
        return false;
    }

    /**
     * ViewModelProvider(this) scopes the view model to this fragment. View recreation keeps the
     * same instance, while a new fragment instance gets its own.
     */
    public final void initViewModel() {
        viewModel = new ViewModelProvider(this).get(RendererViewModel2.class);
    }

    /**
     * Replaces the about slot using the about text cached at call time. An empty or null text
     * stores null, which hides the row. The adapter is then refreshed so the change shows.
     */
    public final void updateAboutItem() {
        if (items.size() > aboutIndex) {
            String about = viewModel.getCachedRendererValue();
            // The lambda captures the local about value, so later cache changes do not alter what
            // this row opens.
            items.set(aboutIndex, TextUtils.isEmpty(about) ? null :
                    new MenuItem(StringResources.about, () -> openUpdatedRendererAbout(about)).dismissOnTap());
            updateAdapter();
        }
    }

    /**
     * Pushes items to the RecyclerView. An existing MovableItemAdapter just receives the list.
     * Otherwise a new MultiTypeAdapter and a LinearLayoutManager are installed, which needs a
     * context. Without a context and without a MovableItemAdapter, nothing is installed.
     */
    public final void updateAdapter() {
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
        // Called after every list push, so focus returns to the root layout after a rebuild.
        rootView.requestFocus();
        // The adapter now has the current rows, so a later setNotifyEnabled call does not schedule
        // another redraw for this change.
        pendingNotify = false;
    }

    /**
     * Called from onCreateView after bindViews and initViewModel, because it needs both backButton
     * and viewModel. It does not build the list. That happens when deviceNameObserver fires after
     * onResume registers it.
     */
    public final void setupFragment(Bundle savedInstanceState) {
        // Arguments reach the view model before loadState runs.
        readArguments();
        viewModel.loadState();

        backButton.setOnClickListener(this::onBackClicked);

        // Matches the disableResampling calls in popBackStackOrClose and onDestroyView.
        viewModel.enableResampling();

        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        }
    }

    /**
     * Looks up the four views inside the inflated layout. rootView is the cl_root view, which need
     * not be the view onCreateView returns.
     */
    public final void bindViews(View view) {
        rootView = view.findViewById(ViewIds.cl_root);
        titleView = view.findViewById(ViewIds.tv_title);
        backButton = view.findViewById(ViewIds.iv_back);
        listView = view.findViewById(ViewIds.rv_list);
    }

    /**
     * Maps a key to display text. For example, STR_352K8 gives "352.8" followed directly by the
     * k_hz string, while STR_DSD128 gives the setting_dsd string, a space and "128". A null key
     * throws NullPointerException at the switch.
     */
    public final String getRateLabel(RateLabelKey key) {
        switch (key) {
            case STR_DSD512:
                return getString(StringResources.setting_dsd) + " 512";
            case STR_DSD256:
                return getString(StringResources.setting_dsd) + " 256";
            case STR_DSD128:
                return getString(StringResources.setting_dsd) + " 128";
            case STR_DSD64:
                return getString(StringResources.setting_dsd) + " 64";
            case STR_DOP64:
                return getString(StringResources.setting_dop) + " 64";
            case STR_384K:
                return "384" + getString(StringResources.k_hz);
            case STR_352K8:
                return "352.8" + getString(StringResources.k_hz);
            case STR_192K:
                return "192" + getString(StringResources.k_hz);
            case STR_176K4:
                return "176.4" + getString(StringResources.k_hz);
            case STR_96K:
                return "96" + getString(StringResources.k_hz);
            case STR_88K2:
                return "88.2" + getString(StringResources.k_hz);
            case STR_48K:
                return "48" + getString(StringResources.k_hz);
            case STR_44K1:
                return "44.1" + getString(StringResources.k_hz);
            case STR_NATIVE:
                return getString(StringResources._native);
        }
        // A switch statement over an enum does not count as exhaustive for the compiler, so a
        // return is still needed after it. No listed constant reaches it.
        return "";
    }

    /**
     * Fills items for a renderer that passed hasResolvedL. Each section adds a fixed number of
     * slots, real rows or nulls, in a fixed order: identity rows, service menu rows, firmware,
     * panel, sleep, LED and volume settings, output and clock settings, and then the optional
     * resampling rows and the placeholder. Support flags are read from configuration, from
     * VendorChecks on the current server and from view model flags.
     */
    public final void buildSettingsList() {
        items.clear();
        items.add(new Indicator(10));
        // Slot 1 holds the power switch or null. Its callback forwards to onOutputDisconnected.
        items.add(!isPowerSupported() ? null : new Option(StringResources.power, true, this::setMuteEnabled));


        back:{
            // Kept final so the menu lambda can capture it. An empty text leaves a null in the
            // about slot.
            final String about = viewModel.getCachedRendererValue();
            if (TextUtils.isEmpty(about)) {
                items.add(null);
            } else {
                items.add(new MenuItem(StringResources.about, () -> openRendererAbout(about)).dismissOnTap());
            }
        }


        items.add(new Setting(StringResources.lumin_name));
        // Kept in a field so onDestroyView can set parentDetected on the same object. A tap calls
        // renameDevice with this tile.
        nameItem = new Tile(viewModel.getDisplayName())
                .setOnTap(this::renameDevice);
        items.add(nameItem);


        back:{
            // Each service section adds an Indicator and a menu row, both real or both null, so
            // the section always takes two slots.
            final boolean supported = viewModel.hasResolvedQ();
            items.add(!supported ? null : new Indicator(15));
            items.add(!supported ? null : new MenuItem(StringResources.internet_radio_setting, this::startInternetRadio).dismissOnTap());
        }


        back:{
            final boolean supported = viewModel.hasResolvedA();
            items.add(!supported ? null : new Indicator(15));
            items.add(!supported ? null : new MenuItem(StringResources.tidal_setting, this::openTidalSettings).dismissOnTap());
        }


        back:{
            final boolean supported = viewModel.isServerSynced();
            items.add(!supported ? null : new Indicator(15));
            items.add(!supported ? null : new MenuItem(StringResources.veltabex_setting, this::startVeltabexSetting).dismissOnTap());
        }


        back:{
            final boolean supported = viewModel.hasResolvedB();
            items.add(!supported ? null : new Indicator(15));
            items.add(!supported ? null : new MenuItem(StringResources.spotify_setting, this::startSpotifySetting).dismissOnTap());
        }


        back:{
            final boolean supported = viewModel.isPlexSupported();
            items.add(!supported ? null : new Indicator(15));
            items.add(!supported ? null : new MenuItem(StringResources.plex_setting, this::startPlexSetting).dismissOnTap());
        }


        items.add(new Indicator(15));
        items.add(new Setting(StringResources.check_for_firmware_updates));
        // Labels and values pair by position: yes maps to TRUE and no maps to FALSE.
        items.add(new ChoicePreference<>(new int[]{StringResources.yes, StringResources.no}, new Boolean[]{Boolean.TRUE, Boolean.FALSE}, this::isAutoCheckFirmware, this::setAutoCheckFirmware));


        // Read once and reused by the brightness section and the mode section.
        final boolean frontPanelSupported = isFrontPanelSupported();
        back:{
            items.add(!frontPanelSupported ? null : new Indicator(15));
            items.add(!frontPanelSupported ? null : new Setting(StringResources.front_panel_display));
            items.add(!frontPanelSupported ? null : new ChoicePreference<>(
                    new int[]{
                            StringResources.bright,
                            StringResources.normal,
                            StringResources.dim,
                            StringResources.off},
                    this::getFpBrightness,
                    this::setFpBrightness));
        }


        back:{
            // The mode section additionally needs isUnknownVersion, so it can be hidden while
            // brightness is shown.
            final boolean supported = frontPanelSupported && viewModel.isUnknownVersion();
            items.add(!supported ? null : new Indicator(15));
            items.add(!supported ? null : new Setting(StringResources.front_panel_mode));
            items.add(!supported ? null : new ChoicePreference<>(
                    new int[]{
                            StringResources.front_panel_play_time,
                            StringResources.front_panel_volume},
                    this::getFpMode,
                    this::setFpMode));
        }


        back:{
            final boolean supported = isSleepSupported();
            items.add(!supported ? null : new Indicator(15));
            items.add(!supported ? null : new Setting(StringResources.idle_sleep));
            items.add(!supported ? null : new ChoicePreference<>(
                    new int[]{
                            StringResources.never,
                            StringResources._15_minutes,
                            StringResources._1_hour},
                    this::getIdleSleep,
                    this::setIdleSleep));
        }


        back:{
            final boolean supported = isNetworkLedSupported() && viewModel.hasResolvedE();
            items.add(!supported ? null : new Indicator(15));
            items.add(!supported ? null : new Setting(StringResources.network_led));
            items.add(!supported ? null : new ChoicePreference<>(
                    new int[]{
                            StringResources.off,
                            StringResources.on},
                    this::isNetworkLed,
                    this::setNetworkLed));
        }


        back:{
            final boolean supported = isVolumeControlSupported() && viewModel.hasResolvedM();
            items.add(!supported ? null : new Indicator(15));
            items.add(!supported ? null : new Setting(StringResources.volume_control));
            items.add(!supported ? null : new ChoicePreference<>(
                    new int[]{
                            StringResources.off,
                            StringResources.on},
                    this::isVolumeControl,
                    this::setVolumeControl));
        }


        // Read once and reused by the digital output menu, the analog level section and the
        // de-emphasis section.
        final boolean setOutputSupported = isSetOutputSupported();
        back:{
            final boolean supported = setOutputSupported && viewModel.hasResolvedO();
            items.add(!supported ? null : new Indicator(20));
            // Unlike the other menu rows built here, this one is not marked dismissOnTap.
            items.add(!supported ? null : new MenuItem(StringResources.digital_audio_output_setting, this::startDigitalAudioOutput));
        }


        back:{
            final boolean visible = viewModel.hasResolvedZ();
            items.add(!visible ? null : new Indicator(15));
            // Visibility depends only on hasResolvedZ. Whether the row can be used follows
            // isVolumeControlOn through the enabled suppliers.
            items.add(!visible ? null : new Setting(StringResources.leedh_vol)
                    .setEnabledSupplier(this::isLeedhVolEnabled));
            items.add(!visible ? null : new ChoicePreference<>(
                    new int[]{
                            StringResources.off,
                            StringResources.on},
                    this::isLeedhVol,
                    this::setLeedhVol)
                    .setEnabledSupplier(this::isLeedhVolChoiceEnabled));
        }


        back:{
            final boolean visible = isSetVolumeSupported() &&
                    viewModel.hasResolvedN();
            items.add(!visible ? null : new Indicator(15));
            items.add(!visible ? null : new Setting(StringResources.max_vol)
                    .setEnabledSupplier(this::isMaxVolEnabled));
            // The bounds passed to ProgressConfig are 30 and 100. The setStyle and setTooltip
            // callbacks both write the max volume, and the setFormatter callback pauses adapter
            // redraws while tracking.
            items.add(!visible ? null : new ProgressConfig(
                    30,
                    100,
                    this::getMaxVolume)
                    .setStyle(this::setMaxVolumeValue)
                    .setTooltip(this::setMaxVolumeLevel)
                    .setFormatter(this::setSliderDisabled)
                    .setIndeterminateSupplier(this::isMaxVolSliderEnabled));
        }


        back:{
            final boolean visible = isSetVolumeSupported() &&
                    viewModel.hasResolvedF();
            items.add(!visible ? null : new Indicator(15));
            items.add(!visible ? null : new Setting(StringResources.analog_output_balance));
            // The balance slider passes -20 and 20 as bounds. formatBalanceText adds a plus sign
            // to positive values.
            items.add(!visible ? null : new TopProgressConfig(
                    -20,
                    20,
                    this::getAnalogBalance,
                    SettingsFragment::formatBalanceText)
                    .setStyle(this::setAnalogBalanceFromSlider)
                    .setTooltip(this::setAnalogBalanceFromDrag)
                    .setFormatter(this::setSliderLocked));
        }


        back:{
            final boolean visible = setOutputSupported &&
                    viewModel.hasResolvedY();
            items.add(!visible ? null : new Indicator(15));
            items.add(!visible ? null : new Setting(StringResources.analog_audio_output_level));
            items.add(!visible ? null : new ChoicePreference<>(
                    new int[]{
                            StringResources.normal,
                            StringResources.low},
                    this::isAnalogLevelLow,
                    this::setAnalogLevelToggle));
        }


        // Three de-emphasis slots, plus three active-output slots that are either one of three
        // output selectors or three nulls. The section always takes six slots.
        showDeemphasis:{
            final boolean visible = setOutputSupported &&
                    viewModel.hasResolvedR();
            items.add(!visible ? null : new Indicator(15));
            items.add(!visible ? null : new Setting(StringResources.de_emphasis_for_441khz_cd_files));
            items.add(!visible ? null : new ChoicePreference<>(
                    new int[]{
                            StringResources.off,
                            StringResources.on},
                    this::isDeEmphasis,
                    this::setDeEmphasis));

            if (visible) {
                // Selector order: hasFlagW gives a two-way analog/SPDIF choice, USB mode gives
                // analog/SPDIF/USB, and otherwise an on/off digital output switch is shown.
                if (viewModel.hasFlagW()) {
                    items.add(new Indicator(15));
                    items.add(new Setting(StringResources.active_out));
                    items.add(new ChoicePreference<>(
                            new int[]{
                                    StringResources.analog,
                                    StringResources.spdif},
                            this::getActiveOutput,
                            this::setActiveOutput));
                } else if (viewModel.isUsbMode()) {
                    items.add(new Indicator(15));
                    items.add(new Setting(StringResources.active_out));
                    items.add(new ChoicePreference<>(
                            new int[]{
                                    StringResources.analog,
                                    StringResources.spdif,
                                    StringResources.usb},
                            this::getActiveOutputMode,
                            this::setActiveOutputMode));
                } else {
                    items.add(new Indicator(15));
                    items.add(new Setting(StringResources.digital_audio_output));
                    items.add(new ChoicePreference<>(
                            new int[]{
                                    StringResources.off,
                                    StringResources.on},
                            this::isDigitalOutputEnabled,
                            this::setDigitalOutputEnabled));
                }
            } else {
                items.add(null);
                items.add(null);
                items.add(null);
            }
        }


        // Read once and reused by the MQA, streaming, invert-phase and ultrasonic-filter sections.
        final boolean advancedSupported = isAdvancedFunctionSupported();
        back:{
            final boolean visible = advancedSupported &&
                    viewModel.supportsMqa();
            items.add(!visible ? null : new Indicator(15));
            items.add(!visible ? null : new Setting(StringResources.mqa_mode));
            int[] stringIds;
            Integer[] values;
            // In DSD mode the analog-out choice is dropped, so the list has three entries instead
            // of four. Labels and values pair by position, for example off maps to OutputMode.OFF
            // in both lists.
            if (viewModel.isDsdMode()) {
                stringIds = new int[]{
                        StringResources.off,
                        StringResources.mqa_digital_out,
                        StringResources.mqa_passthrough};
                values = new Integer[]{
                        OutputMode.OFF.getCode(),
                        OutputMode.DIGITAL_OUT.getCode(),
                        OutputMode.PASSTHROUGH.getCode()};
            } else {
                stringIds = new int[]{
                        StringResources.mqa_analog_out,
                        StringResources.off,
                        StringResources.mqa_digital_out,
                        StringResources.mqa_passthrough};
                values = new Integer[]{
                        OutputMode.ANALOG_OUT.getCode(),
                        OutputMode.OFF.getCode(),
                        OutputMode.DIGITAL_OUT.getCode(),
                        OutputMode.PASSTHROUGH.getCode()};
            }
            items.add(!visible ? null : new ChoicePreference<>(
                    stringIds,
                    values,
                    this::getMqaMode,
                    this::setMqaMode)
                    .setScale(Float.valueOf(getResources().getDimension(Dimens.setting_radio_small_text_size))));
        }


        back:{
            final boolean visible = advancedSupported &&
                    viewModel.hasResolvedG();
            items.add(!visible ? null : new Indicator(15));
            items.add(!visible ? null : new Setting(StringResources.lumin_streaming));
            items.add(!visible ? null : new ChoicePreference<>(
                    new int[]{
                            StringResources.off,
                            StringResources.on},
                    this::isStreamingEnabled,
                    this::setStreamingEnabled));
        }


        back:{
            final boolean visible = viewModel.supportsRoon();
            items.add(!visible ? null : new Indicator(15));
            items.add(!visible ? null : new Setting(StringResources.roon_ready));
            items.add(!visible ? null : new ChoicePreference<>(
                    new int[]{
                            StringResources.off,
                            StringResources.on},
                    this::isRoonEnabled,
                    this::setRoonEnabled));
        }


        back:{
            // Four slots: indicator, header, on/off switch and a listen-to-sender row. The last
            // one is enabled only while isSongCastEnabled reports true.
            final boolean visible = viewModel.supportsSongCast();
            items.add(!visible ? null : new Indicator(15));
            items.add(!visible ? null : new Setting(StringResources.multi_room));
            items.add(!visible ? null : new ChoicePreference<>(
                    new int[]{
                            StringResources.off,
                            StringResources.on},
                    this::isMultiRoomEnabled,
                    this::setMultiRoomEnabled));
            items.add(!visible ? null : new MenuItem(StringResources.listen_to_sender, this::startListenToSender)
                    .setEnabledSupplier(this::isSongCastEnabled));
        }


        back:{
            final boolean visible = viewModel.hasResolvedH();
            items.add(!visible ? null : new Indicator(15));
            items.add(!visible ? null : new Setting(StringResources.external_clock));
            items.add(!visible ? null : new ChoicePreference<>(
                    new int[]{
                            StringResources.off,
                            StringResources.on},
                    this::isExternalClock,
                    this::setExternalClock));
        }


        back:{
            final boolean visible = viewModel.hasResolvedI();
            items.add(!visible ? null : new Indicator(15));
            items.add(!visible ? null : new Setting(StringResources.playback_clock_source));
            // Labels pair with the ClockType values by position: discrete, OCXO, external.
            items.add(!visible ? null : new ChoicePreference<>(
                    new int[]{
                            StringResources.discrete,
                            StringResources.ocxo,
                            StringResources.external},
                    new ClockType[]{
                            ClockType.DISCRETE,
                            ClockType.OCXO,
                            ClockType.EXTERNAL},
                    this::getClockSource,
                    this::setPlaybackClock));
        }


        back:{
            final boolean visible = viewModel.hasResolvedJ();
            items.add(!visible ? null : new Indicator(15));
            items.add(!visible ? null : new Setting(StringResources.output_clock_source));
            // Three alternative output-clock rows for the same setting. Each enabled supplier
            // checks one playback clock type, so at most one variant is enabled at a time. The
            // reduced variants use the folding getters traced above.
            items.add(!visible ? null : new ChoicePreference<>(
                    new int[]{
                            StringResources.disable,
                            StringResources.internal,
                            StringResources.external},
                    new SyncMode[]{
                            SyncMode.DISABLE,
                            SyncMode.INTERNAL,
                            SyncMode.EXTERNAL},
                    this::getOutputClock,
                    this::setOutputClock)
                    .setEnabledSupplier(this::isDiscreteClock));
            items.add(!visible ? null : new ChoicePreference<>(
                    new int[]{
                            StringResources.disable,
                            StringResources.internal},
                    new SyncMode[]{
                            SyncMode.DISABLE,
                            SyncMode.INTERNAL},
                    this::getOutputClockInternal,
                    this::setOutputClockInternal)
                    .setEnabledSupplier(this::isOcxoClock));
            items.add(!visible ? null : new ChoicePreference<>(
                    new int[]{
                            StringResources.disable,
                            StringResources.external},
                    new SyncMode[]{
                            SyncMode.DISABLE,
                            SyncMode.EXTERNAL},
                    this::getOutputClockExternal,
                    this::setOutputClockExternal)
                    .setEnabledSupplier(this::isExternalClockSelected));
        }


        back:{
            final boolean visible = advancedSupported &&
                    viewModel.hasResolvedD();
            items.add(!visible ? null : new Indicator(15));
            items.add(!visible ? null : new Setting(StringResources.invert_phase));
            items.add(!visible ? null : new ChoicePreference<>(
                    new int[]{
                            StringResources.off,
                            StringResources.on},
                    this::isInvertPhase,
                    this::setInvertPhase));
        }


        back:{
            final boolean visible = advancedSupported &&
                    viewModel.hasResolvedC();
            items.add(!visible ? null : new Indicator(15));
            items.add(!visible ? null : new Setting(StringResources.ultra_sonic_filter_for_dsd_playback));
            items.add(!visible ? null : new ChoicePreference<>(
                    new int[]{
                            StringResources.off,
                            StringResources.on},
                    this::isUltraSonicFilter,
                    this::setUltraSonicFilter));
        }


        // Without this reset, addDsdSettings would see the marker from the previous list and skip
        // the switch row, even though items was just cleared.
        resamplingItem = null;
        // The same test guards resamplingEnableObserver, so the observer only rebuilds a section
        // the full list really has.
        if (isSamplingSupported() && viewModel.hasResolvedS()) {
            addDsdSettings();
        }


        // blank row that always stays at the end of the list
        placeholderItem = new Setting("");
        // Added last, after any resampling rows, so it is the final entry that addDsdSettings
        // later removes and re-adds.
        items.add(placeholderItem);
    }

    /**
     * Used when hasResolvedL is false. After the indicator and power slots it adds six nulls, so
     * slots 2 and 4 hold null: updateAboutItem can still fill slot 2, and the instanceof check in
     * dataUpdateObserver skips slot 4.
     */
    public final void buildLimitedSettingsList() {
        items.clear();
        items.add(new Indicator(10));
        // The power callback here is setVolumeControlPower, which forwards to onOutputDisconnected
        // like setMuteEnabled.
        items.add(!isPowerSupported() ? null : new Option(StringResources.power, true,
                this::setVolumeControlPower));
        for (int i = 0; i < 6; i++) {
            items.add(null);
        }


        back:{
            final boolean supported = viewModel.hasResolvedA();
            items.add(!supported ? null : new Indicator(15));
            items.add(!supported ? null : new MenuItem(StringResources.tidal_setting, this::openTidalSettingsFromMenu).dismissOnTap());
        }


        back:{
            final boolean supported = viewModel.isServerSynced();
            items.add(!supported ? null : new Indicator(15));
            items.add(!supported ? null : new MenuItem(StringResources.veltabex_setting, this::openVeltabexSettings).dismissOnTap());
        }


        // This trailing blank row is not stored in placeholderItem, so addDsdSettings never moves
        // it.
        items.add(new Setting(""));
    }

    /**
     * The full list is built when hasResolvedL holds; otherwise the limited list with only
     * power, Tidal and Veltabex.
     */
    public void refreshItemList() {
        if (viewModel.hasResolvedL()) {
            buildSettingsList();
        } else {
            buildLimitedSettingsList();
        }
    }

    /**
     * Appends the resampling section. The switch row is created only once per list and stored as
     * the marker. With resampling off, it stops there. With resampling on, it appends DSD handling
     * rows, USB native rows, DSD-source queues, one queue per PCM source rate and the bit depth
     * row, moving the placeholder to the end. Callers must run removeStaleItems first when the
     * list already holds these rows.
     */
    public final void addDsdSettings() {
        if (resamplingItem == null) {
            items.add(new Indicator(15));
            if (viewModel.isUsbMode()) {
                // The lambda defers the label, so the heading follows later digital output changes
                // without a rebuild.
                items.add(new Setting(() -> getDigitalOutLabel()));
            } else {
                items.add(new Setting(StringResources.re_sampling));
            }
            resamplingItem = new ChoicePreference<>(
                    new int[]{
                            StringResources.off,
                            StringResources.custom},
                    this::isResamplingEnabled,
                    this::setResamplingEnabled);
            items.add((ChoicePreference) resamplingItem);
        }

        // This unboxes the Boolean from the view model. Returning here leaves the placeholder
        // where it was, which stays last after removeStaleItems.
        if (!viewModel.getResamplingEnable()) {
            return;
        }

        // Taken out now and re-added at the end of this method, so it ends up after the new rows.
        if (placeholderItem != null) {
            items.remove(placeholderItem);
        }

        back:{
            // DSD handling choices exist only when neither DSD mode nor USB mode is active.
            if (!viewModel.isDsdMode() && !viewModel.isUsbMode()) {
                items.add(new Indicator(15));
                items.add(new Setting(StringResources.direct_stream_digital));
                int[] labels;
                DopMode[] values;
                // The DoP choice appears only when hasResolvedT holds. Bitstream maps to DISABLE
                // and PCM to ENABLE in both lists.
                if (viewModel.hasResolvedT()) {
                    labels = new int[]{
                            StringResources.bitstream,
                            StringResources.setting_dop,
                            StringResources.setting_pcm};
                    values = new DopMode[]{
                            DopMode.DISABLE,
                            DopMode.DOP,
                            DopMode.ENABLE};
                } else {
                    labels = new int[]{
                            StringResources.bitstream,
                            StringResources.setting_pcm};
                    values = new DopMode[]{
                            DopMode.DISABLE,
                            DopMode.ENABLE};
                }
                items.add(new ChoicePreference<>(labels,
                        values,
                        this::getDsd2PcmMode,
                        this::setDsd2PcmMode));

                // One supplier is shared by the indicator, the header and the rate choice, so all
                // three follow the DSD choice row together.
                Builder pcmOutputVisibility = this::isDsdPcmEnabled;
                items.add(new Indicator(15).setVisibleSupplier(pcmOutputVisibility));
                items.add(new Setting(StringResources.dsd_to_pcm).setVisibleSupplier(pcmOutputVisibility));
                items.add(new ChoicePreference<>(
                        new String[]{
                                getRateLabel(RateLabelKey.STR_176K4),
                                getRateLabel(RateLabelKey.STR_88K2),
                                getRateLabel(RateLabelKey.STR_44K1)},
                        new DopMode[]{
                                DopMode._176K,
                                DopMode._88K,
                                DopMode._44K},
                        this::getDsdPcmRate,
                        this::setDsdPcmRate)
                        .setEnabledSupplier(pcmOutputVisibility));
            }
        }

        back:{
            // USB mode adds the native-only DSD512 row, and a DSD256 native row when isDsd256 is
            // false. In that case the DSD256 queue below is not built.
            if (viewModel.isUsbMode()) {
                final Builder dsdOutputVisibility = this::isNotSpdif;
                items.add(new Indicator(15).setVisibleSupplier(dsdOutputVisibility));
                items.add(new Setting(getRateLabel(RateLabelKey.STR_DSD512)).setVisibleSupplier(dsdOutputVisibility));
                int nativeLabel = StringResources._native;
                items.add(new ChoicePreference<>(
                        new int[]{nativeLabel},
                        this::getDsd512,
                        this::setDsd512)
                        .setEnabledSupplier(dsdOutputVisibility));
                if (!viewModel.isDsd256()) {
                    items.add(new Indicator(15).setVisibleSupplier(dsdOutputVisibility));
                    items.add(new Setting(getRateLabel(RateLabelKey.STR_DSD256)).setVisibleSupplier(dsdOutputVisibility));
                    items.add(new ChoicePreference<>(
                            new int[]{nativeLabel},
                            this::getDsd256Native,
                            this::setDsd256Native)
                            .setEnabledSupplier(dsdOutputVisibility));
                }
            }
        }

        // Read once here and applied to every rate choice that follows.
        float scale = getResources().getDimension(Dimens.setting_radio_small_text_size);

        back:{
            // DSD-source rows for USB or DSD mode. Each ChoiceQueue holds a short variant tied to
            // isSpdifDsd and a longer variant added with no supplier, and both use the same getter
            // and setter.
            if (viewModel.isUsbMode() || viewModel.isDsdMode()) {
                Builder dsdOutputVisibility = this::isSpdifDsd;
                Builder spdifOutputVisibility = this::isNotSpdifUsable;
                if (viewModel.isDsd256()) {
                    items.add(new Indicator(15));
                    items.add(new Setting(getRateLabel(RateLabelKey.STR_DSD256)));
                    // Both variants read and write getDsd256 and setDsd256, so switching variants
                    // keeps the stored value.
                    ChoiceQueue queue = new ChoiceQueue();
                    queue.add(new ChoicePreference<>(
                                    new String[]{
                                            getRateLabel(RateLabelKey.STR_DOP64),
                                            getRateLabel(RateLabelKey.STR_176K4),
                                            getRateLabel(RateLabelKey.STR_88K2),
                                            getRateLabel(RateLabelKey.STR_44K1)},
                                    new Integer[]{
                                            AudioFormat.DSD64.getValue(),
                                            AudioFormat.PCM_176K4.getValue(),
                                            AudioFormat.PCM_88K2.getValue(),
                                            AudioFormat.PCM_44K1.getValue()},
                                    this::getDsd256,
                                    this::setDsd256)
                                    .setScale(scale),
                            dsdOutputVisibility);
                    queue.add(new ChoicePreference<>(
                            new String[]{
                                    getRateLabel(RateLabelKey.STR_DSD256),
                                    getRateLabel(RateLabelKey.STR_DSD128),
                                    getRateLabel(RateLabelKey.STR_DSD64),
                                    getRateLabel(RateLabelKey.STR_352K8),
                                    getRateLabel(RateLabelKey.STR_176K4),
                                    getRateLabel(RateLabelKey.STR_88K2),
                                    getRateLabel(RateLabelKey.STR_44K1)},
                            new Integer[]{
                                    AudioFormat.DSD256.getValue(),
                                    AudioFormat.DSD128.getValue(),
                                    AudioFormat.DSD64.getValue(),
                                    AudioFormat.PCM_352K8.getValue(),
                                    AudioFormat.PCM_176K4.getValue(),
                                    AudioFormat.PCM_88K2.getValue(),
                                    AudioFormat.PCM_44K1.getValue()},
                            this::getDsd256,
                            this::setDsd256)
                            .setScale(scale));
                    items.add(queue);
                }
                items.add(new Indicator(15));
                items.add(new Setting(getRateLabel(RateLabelKey.STR_DSD128)));
                ChoiceQueue queue = new ChoiceQueue();
                queue.add(new ChoicePreference<>(
                                new String[]{
                                        getRateLabel(RateLabelKey.STR_DOP64),
                                        getRateLabel(RateLabelKey.STR_176K4),
                                        getRateLabel(RateLabelKey.STR_88K2),
                                        getRateLabel(RateLabelKey.STR_44K1)},
                                new Integer[]{
                                        AudioFormat.DSD64.getValue(),
                                        AudioFormat.PCM_176K4.getValue(),
                                        AudioFormat.PCM_88K2.getValue(),
                                        AudioFormat.PCM_44K1.getValue()},
                                this::getDsd128,
                                this::setDsd128)
                                .setScale(scale),
                        dsdOutputVisibility);
                // prependString and prependInteger receive the same isDsd256 condition, so labels
                // and values stay the same length and aligned. For example, with isDsd256 true
                // both get 7 entries starting with DSD256. With it false both keep their 6
                // entries.
                String dsd256Label = getRateLabel(RateLabelKey.STR_DSD256);
                String[] labels = prependString(
                        viewModel.isDsd256(), dsd256Label,
                        new String[]{
                                getRateLabel(RateLabelKey.STR_DSD128),
                                getRateLabel(RateLabelKey.STR_DSD64),
                                getRateLabel(RateLabelKey.STR_352K8),
                                getRateLabel(RateLabelKey.STR_176K4),
                                getRateLabel(RateLabelKey.STR_88K2),
                                getRateLabel(RateLabelKey.STR_44K1)});
                Integer[] values = prependInteger(
                        viewModel.isDsd256(), AudioFormat.DSD256.getValue(),
                        new Integer[]{
                                AudioFormat.DSD128.getValue(),
                                AudioFormat.DSD64.getValue(),
                                AudioFormat.PCM_352K8.getValue(),
                                AudioFormat.PCM_176K4.getValue(),
                                AudioFormat.PCM_88K2.getValue(),
                                AudioFormat.PCM_44K1.getValue()});
                queue.add(new ChoicePreference<>(
                        labels,
                        values,
                        this::getDsd128,
                        this::setDsd128)
                        .setScale(scale));
                items.add(queue);

                items.add(new Indicator(15));
                items.add(new Setting(getRateLabel(RateLabelKey.STR_DSD64)));
                queue = new ChoiceQueue();
                queue.add(new ChoicePreference<>(
                                new String[]{
                                        getRateLabel(RateLabelKey.STR_DOP64),
                                        getRateLabel(RateLabelKey.STR_176K4),
                                        getRateLabel(RateLabelKey.STR_88K2),
                                        getRateLabel(RateLabelKey.STR_44K1)},
                                new Integer[]{
                                        AudioFormat.DSD64.getValue(),
                                        AudioFormat.PCM_176K4.getValue(),
                                        AudioFormat.PCM_88K2.getValue(),
                                        AudioFormat.PCM_44K1.getValue()},
                                this::getDsd64,
                                this::setDsd64)
                                .setScale(scale),
                        dsdOutputVisibility);
                queue.add(new ChoicePreference<>(
                        prependString(
                                viewModel.isDsd256(), getRateLabel(RateLabelKey.STR_DSD256),
                                new String[]{
                                        getRateLabel(RateLabelKey.STR_DSD128),
                                        getRateLabel(RateLabelKey.STR_DSD64),
                                        getRateLabel(RateLabelKey.STR_352K8),
                                        getRateLabel(RateLabelKey.STR_176K4),
                                        getRateLabel(RateLabelKey.STR_88K2),
                                        getRateLabel(RateLabelKey.STR_44K1)}),
                        prependInteger(
                                viewModel.isDsd256(), AudioFormat.DSD256.getValue(),
                                new Integer[]{
                                        AudioFormat.DSD128.getValue(),
                                        AudioFormat.DSD64.getValue(),
                                        AudioFormat.PCM_352K8.getValue(),
                                        AudioFormat.PCM_176K4.getValue(),
                                        AudioFormat.PCM_88K2.getValue(),
                                        AudioFormat.PCM_44K1.getValue()}),
                        this::getDsd64,
                        this::setDsd64)
                        .setScale(scale));
                items.add(queue);
            }
        }

        // isSpdifOutput and isNativePcmAvailable feed the first two variants of every PCM-rate
        // queue below. The third variant of each queue has no supplier.
        Builder spdifVisibility = this::isSpdifOutput;
        Builder nativeVisibility = this::isNativePcmAvailable;
        Builder analogVisibility = this::isAnalogResampling;

        items.add(new Indicator(15));
        items.add(new Setting(getRateLabel(RateLabelKey.STR_384K)));
        // Source-rate queue for 384 kHz. Values pair with labels by position, so the native label
        // maps to PCM_384K, the row's own rate.
        ChoiceQueue queue = new ChoiceQueue();
        queue.add(new ChoicePreference<>(
                prependString(
                        viewModel.isDsd256(), getRateLabel(RateLabelKey.STR_DSD256),
                        new String[]{
                                getRateLabel(RateLabelKey.STR_DSD128),
                                getRateLabel(RateLabelKey.STR_DSD64),
                                getRateLabel(RateLabelKey.STR_NATIVE),
                                getRateLabel(RateLabelKey.STR_192K),
                                getRateLabel(RateLabelKey.STR_96K),
                                getRateLabel(RateLabelKey.STR_48K)}),
                prependInteger(
                        viewModel.isDsd256(), AudioFormat.DSD256.getValue(),
                        new Integer[]{
                                AudioFormat.DSD128.getValue(),
                                AudioFormat.DSD64.getValue(),
                                AudioFormat.PCM_384K.getValue(),
                                AudioFormat.PCM_192K.getValue(),
                                AudioFormat.PCM_96K.getValue(),
                                AudioFormat.PCM_48K.getValue()}),
                this::getResampling384k,
                this::setResampling384k)
                .setScale(scale), nativeVisibility);
        queue.add(new ChoicePreference<>(
                new String[]{
                        getRateLabel(RateLabelKey.STR_DOP64),
                        getRateLabel(RateLabelKey.STR_192K),
                        getRateLabel(RateLabelKey.STR_96K),
                        getRateLabel(RateLabelKey.STR_48K)},
                new Integer[]{
                        AudioFormat.DSD64.getValue(),
                        AudioFormat.PCM_192K.getValue(),
                        AudioFormat.PCM_96K.getValue(),
                        AudioFormat.PCM_48K.getValue()},
                this::getResampling384k,
                this::setResampling384k)
                .setScale(scale), spdifVisibility);
        // The third variant offers only PCM targets, with native mapped to PCM_384K.
        queue.add(new ChoicePreference<>(
                new String[]{
                        getRateLabel(RateLabelKey.STR_NATIVE),
                        getRateLabel(RateLabelKey.STR_192K),
                        getRateLabel(RateLabelKey.STR_96K),
                        getRateLabel(RateLabelKey.STR_48K)},
                new Integer[]{
                        AudioFormat.PCM_384K.getValue(),
                        AudioFormat.PCM_192K.getValue(),
                        AudioFormat.PCM_96K.getValue(),
                        AudioFormat.PCM_48K.getValue()},
                this::getResampling384k,
                this::setResampling384k)
                .setScale(scale));
        items.add(queue);

        items.add(new Indicator(15));
        items.add(new Setting(getRateLabel(RateLabelKey.STR_352K8)));
        queue = new ChoiceQueue();
        queue.add(new ChoicePreference<>(
                prependString(
                        viewModel.isDsd256(), getRateLabel(RateLabelKey.STR_DSD256),
                        new String[]{
                                getRateLabel(RateLabelKey.STR_DSD128),
                                getRateLabel(RateLabelKey.STR_DSD64),
                                getRateLabel(RateLabelKey.STR_NATIVE),
                                getRateLabel(RateLabelKey.STR_176K4),
                                getRateLabel(RateLabelKey.STR_88K2),
                                getRateLabel(RateLabelKey.STR_44K1)}),
                prependInteger(
                        viewModel.isDsd256(), AudioFormat.DSD256.getValue(),
                        new Integer[]{
                                AudioFormat.DSD128.getValue(),
                                AudioFormat.DSD64.getValue(),
                                AudioFormat.PCM_352K8.getValue(),
                                AudioFormat.PCM_176K4.getValue(),
                                AudioFormat.PCM_88K2.getValue(),
                                AudioFormat.PCM_44K1.getValue()}),
                this::getResampling352k8,
                this::setResampling352k8)
                .setScale(scale), nativeVisibility);
        queue.add(new ChoicePreference<>(
                new String[]{
                        getRateLabel(RateLabelKey.STR_DOP64),
                        getRateLabel(RateLabelKey.STR_176K4),
                        getRateLabel(RateLabelKey.STR_88K2),
                        getRateLabel(RateLabelKey.STR_44K1)},
                new Integer[]{
                        AudioFormat.DSD64.getValue(),
                        AudioFormat.PCM_176K4.getValue(),
                        AudioFormat.PCM_88K2.getValue(),
                        AudioFormat.PCM_44K1.getValue()},
                this::getResampling352k8,
                this::setResampling352k8)
                .setScale(scale), spdifVisibility);
        queue.add(new ChoicePreference<>(
                new String[]{
                        getRateLabel(RateLabelKey.STR_NATIVE),
                        getRateLabel(RateLabelKey.STR_176K4),
                        getRateLabel(RateLabelKey.STR_88K2),
                        getRateLabel(RateLabelKey.STR_44K1)},
                new Integer[]{
                        AudioFormat.PCM_352K8.getValue(),
                        AudioFormat.PCM_176K4.getValue(),
                        AudioFormat.PCM_88K2.getValue(),
                        AudioFormat.PCM_44K1.getValue()},
                this::getResampling352k8,
                this::setResampling352k8)
                .setScale(scale));
        items.add(queue);

        items.add(new Indicator(15));
        items.add(new Setting(getRateLabel(RateLabelKey.STR_192K)));
        queue = new ChoiceQueue();
        queue.add(new ChoicePreference<>(
                prependString(
                        viewModel.isDsd256(), getRateLabel(RateLabelKey.STR_DSD256),
                        new String[]{
                                getRateLabel(RateLabelKey.STR_DSD128),
                                getRateLabel(RateLabelKey.STR_DSD64),
                                getRateLabel(RateLabelKey.STR_384K),
                                getRateLabel(RateLabelKey.STR_NATIVE),
                                getRateLabel(RateLabelKey.STR_96K),
                                getRateLabel(RateLabelKey.STR_48K)}),
                prependInteger(
                        viewModel.isDsd256(), AudioFormat.DSD256.getValue(),
                        new Integer[]{
                                AudioFormat.DSD128.getValue(),
                                AudioFormat.DSD64.getValue(),
                                AudioFormat.PCM_384K.getValue(),
                                AudioFormat.PCM_192K.getValue(),
                                AudioFormat.PCM_96K.getValue(),
                                AudioFormat.PCM_48K.getValue()}),
                this::getResampling192k,
                this::setResampling192k)
                .setScale(scale), nativeVisibility);
        queue.add(new ChoicePreference<>(
                new String[]{
                        getRateLabel(RateLabelKey.STR_DOP64),
                        getRateLabel(RateLabelKey.STR_NATIVE),
                        getRateLabel(RateLabelKey.STR_96K),
                        getRateLabel(RateLabelKey.STR_48K)},
                new Integer[]{
                        AudioFormat.DSD64.getValue(),
                        AudioFormat.PCM_192K.getValue(),
                        AudioFormat.PCM_96K.getValue(),
                        AudioFormat.PCM_48K.getValue()},
                this::getResampling192k,
                this::setResampling192k)
                .setScale(scale), spdifVisibility);
        queue.add(new ChoicePreference<>(
                new String[]{
                        getRateLabel(RateLabelKey.STR_NATIVE),
                        getRateLabel(RateLabelKey.STR_96K),
                        getRateLabel(RateLabelKey.STR_48K)},
                new Integer[]{
                        AudioFormat.PCM_192K.getValue(),
                        AudioFormat.PCM_96K.getValue(),
                        AudioFormat.PCM_48K.getValue()},
                this::getResampling192k,
                this::setResampling192k)
                .setScale(scale));
        items.add(queue);

        items.add(new Indicator(15));
        items.add(new Setting(getRateLabel(RateLabelKey.STR_176K4)));
        queue = new ChoiceQueue();
        queue.add(new ChoicePreference<>(
                prependString(
                        viewModel.isDsd256(), getRateLabel(RateLabelKey.STR_DSD256),
                        new String[]{
                                getRateLabel(RateLabelKey.STR_DSD128),
                                getRateLabel(RateLabelKey.STR_DSD64),
                                getRateLabel(RateLabelKey.STR_352K8),
                                getRateLabel(RateLabelKey.STR_NATIVE),
                                getRateLabel(RateLabelKey.STR_88K2),
                                getRateLabel(RateLabelKey.STR_44K1)}),
                prependInteger(
                        viewModel.isDsd256(), AudioFormat.DSD256.getValue(),
                        new Integer[]{
                                AudioFormat.DSD128.getValue(),
                                AudioFormat.DSD64.getValue(),
                                AudioFormat.PCM_352K8.getValue(),
                                AudioFormat.PCM_176K4.getValue(),
                                AudioFormat.PCM_88K2.getValue(),
                                AudioFormat.PCM_44K1.getValue()}),
                this::getResampling176k4,
                this::setResampling176k4)
                .setScale(scale), nativeVisibility);
        queue.add(new ChoicePreference<>(
                new String[]{
                        getRateLabel(RateLabelKey.STR_DOP64),
                        getRateLabel(RateLabelKey.STR_NATIVE),
                        getRateLabel(RateLabelKey.STR_88K2),
                        getRateLabel(RateLabelKey.STR_44K1)},
                new Integer[]{
                        AudioFormat.DSD64.getValue(),
                        AudioFormat.PCM_176K4.getValue(),
                        AudioFormat.PCM_88K2.getValue(),
                        AudioFormat.PCM_44K1.getValue()},
                this::getResampling176k4,
                this::setResampling176k4)
                .setScale(scale), spdifVisibility);
        queue.add(new ChoicePreference<>(
                new String[]{
                        getRateLabel(RateLabelKey.STR_NATIVE),
                        getRateLabel(RateLabelKey.STR_88K2),
                        getRateLabel(RateLabelKey.STR_44K1)},
                new Integer[]{
                        AudioFormat.PCM_176K4.getValue(),
                        AudioFormat.PCM_88K2.getValue(),
                        AudioFormat.PCM_44K1.getValue()},
                this::getResampling176k4,
                this::setResampling176k4)
                .setScale(scale));
        items.add(queue);

        items.add(new Indicator(15));
        items.add(new Setting(getRateLabel(RateLabelKey.STR_96K)));
        queue = new ChoiceQueue();
        queue.add(new ChoicePreference<>(
                prependString(
                        viewModel.isDsd256(), getRateLabel(RateLabelKey.STR_DSD256),
                        new String[]{
                                getRateLabel(RateLabelKey.STR_DSD128),
                                getRateLabel(RateLabelKey.STR_DSD64),
                                getRateLabel(RateLabelKey.STR_384K),
                                getRateLabel(RateLabelKey.STR_192K),
                                getRateLabel(RateLabelKey.STR_NATIVE),
                                getRateLabel(RateLabelKey.STR_48K)}),
                prependInteger(
                        viewModel.isDsd256(), AudioFormat.DSD256.getValue(),
                        new Integer[]{
                                AudioFormat.DSD128.getValue(),
                                AudioFormat.DSD64.getValue(),
                                AudioFormat.PCM_384K.getValue(),
                                AudioFormat.PCM_192K.getValue(),
                                AudioFormat.PCM_96K.getValue(),
                                AudioFormat.PCM_48K.getValue()}),
                this::getResampling96k,
                this::setResampling96k)
                .setScale(scale), nativeVisibility);
        queue.add(new ChoicePreference<>(
                new String[]{
                        getRateLabel(RateLabelKey.STR_DOP64),
                        getRateLabel(RateLabelKey.STR_192K),
                        getRateLabel(RateLabelKey.STR_NATIVE),
                        getRateLabel(RateLabelKey.STR_48K)},
                new Integer[]{
                        AudioFormat.DSD64.getValue(),
                        AudioFormat.PCM_192K.getValue(),
                        AudioFormat.PCM_96K.getValue(),
                        AudioFormat.PCM_48K.getValue()},
                this::getResampling96k,
                this::setResampling96k)
                .setScale(scale), spdifVisibility);
        // These arrays are reused by each queue below. Each queue assigns them fresh before its
        // third variant.
        String[] dsdPcmStrings;
        Integer[] dsdPcmValues;
        // From audio version 2, the 96 kHz queue's last variant gains a leading DSD entry labelled
        // with the plain setting_dsd string and mapped to DSD64, giving 4 entries instead of 3.
        if (viewModel.getAudioVersion() >= 2) {
            dsdPcmStrings = new String[]{
                    getString(StringResources.setting_dsd),
                    getRateLabel(RateLabelKey.STR_192K),
                    getRateLabel(RateLabelKey.STR_NATIVE),
                    getRateLabel(RateLabelKey.STR_48K)};
            dsdPcmValues = new Integer[]{
                    AudioFormat.DSD64.getValue(),
                    AudioFormat.PCM_192K.getValue(),
                    AudioFormat.PCM_96K.getValue(),
                    AudioFormat.PCM_48K.getValue()};
        } else {
            dsdPcmStrings = new String[]{
                    getRateLabel(RateLabelKey.STR_192K),
                    getRateLabel(RateLabelKey.STR_NATIVE),
                    getRateLabel(RateLabelKey.STR_48K)};
            dsdPcmValues = new Integer[]{
                    AudioFormat.PCM_192K.getValue(),
                    AudioFormat.PCM_96K.getValue(),
                    AudioFormat.PCM_48K.getValue()};
        }
        queue.add(new ChoicePreference<>(
                dsdPcmStrings,
                dsdPcmValues,
                this::getResampling96k,
                this::setResampling96k)
                .setScale(scale));
        items.add(queue);

        items.add(new Indicator(15));
        items.add(new Setting(getRateLabel(RateLabelKey.STR_88K2)));
        queue = new ChoiceQueue();
        queue.add(new ChoicePreference<>(
                prependString(
                        viewModel.isDsd256(), getRateLabel(RateLabelKey.STR_DSD256),
                        new String[]{
                                getRateLabel(RateLabelKey.STR_DSD128),
                                getRateLabel(RateLabelKey.STR_DSD64),
                                getRateLabel(RateLabelKey.STR_352K8),
                                getRateLabel(RateLabelKey.STR_176K4),
                                getRateLabel(RateLabelKey.STR_NATIVE),
                                getRateLabel(RateLabelKey.STR_44K1)}),
                prependInteger(
                        viewModel.isDsd256(), AudioFormat.DSD256.getValue(),
                        new Integer[]{
                                AudioFormat.DSD128.getValue(),
                                AudioFormat.DSD64.getValue(),
                                AudioFormat.PCM_352K8.getValue(),
                                AudioFormat.PCM_176K4.getValue(),
                                AudioFormat.PCM_88K2.getValue(),
                                AudioFormat.PCM_44K1.getValue()}),
                this::getTarget88k2,
                this::setTarget88k2)
                .setScale(scale), nativeVisibility);
        queue.add(new ChoicePreference<>(
                new String[]{
                        getRateLabel(RateLabelKey.STR_DOP64),
                        getRateLabel(RateLabelKey.STR_176K4),
                        getRateLabel(RateLabelKey.STR_NATIVE),
                        getRateLabel(RateLabelKey.STR_44K1)},
                new Integer[]{
                        AudioFormat.DSD64.getValue(),
                        AudioFormat.PCM_176K4.getValue(),
                        AudioFormat.PCM_88K2.getValue(),
                        AudioFormat.PCM_44K1.getValue()},
                this::getTarget88k2,
                this::setTarget88k2)
                .setScale(scale), spdifVisibility);
        // The same version-2 threshold applies to the 88.2 kHz queue, with native mapped to
        // PCM_88K2.
        if (viewModel.getAudioVersion() >= 2) {
            dsdPcmStrings = new String[]{
                    getString(StringResources.setting_dsd),
                    getRateLabel(RateLabelKey.STR_176K4),
                    getRateLabel(RateLabelKey.STR_NATIVE),
                    getRateLabel(RateLabelKey.STR_44K1)};
            dsdPcmValues = new Integer[]{
                    AudioFormat.DSD64.getValue(),
                    AudioFormat.PCM_176K4.getValue(),
                    AudioFormat.PCM_88K2.getValue(),
                    AudioFormat.PCM_44K1.getValue()};
        } else {
            dsdPcmStrings = new String[]{
                    getRateLabel(RateLabelKey.STR_176K4),
                    getRateLabel(RateLabelKey.STR_NATIVE),
                    getRateLabel(RateLabelKey.STR_44K1)};
            dsdPcmValues = new Integer[]{
                    AudioFormat.PCM_176K4.getValue(),
                    AudioFormat.PCM_88K2.getValue(),
                    AudioFormat.PCM_44K1.getValue()};
        }
        queue.add(new ChoicePreference<>(
                dsdPcmStrings,
                dsdPcmValues,
                this::getTarget88k2,
                this::setTarget88k2)
                .setScale(scale));
        items.add(queue);

        items.add(new Indicator(15));
        items.add(new Setting(getRateLabel(RateLabelKey.STR_48K)));
        queue = new ChoiceQueue();
        queue.add(new ChoicePreference<>(
                prependString(
                        viewModel.isDsd256(), getRateLabel(RateLabelKey.STR_DSD256),
                        new String[]{
                                getRateLabel(RateLabelKey.STR_DSD128),
                                getRateLabel(RateLabelKey.STR_DSD64),
                                getRateLabel(RateLabelKey.STR_384K),
                                getRateLabel(RateLabelKey.STR_192K),
                                getRateLabel(RateLabelKey.STR_96K),
                                getRateLabel(RateLabelKey.STR_NATIVE)}),
                prependInteger(
                        viewModel.isDsd256(), AudioFormat.DSD256.getValue(),
                        new Integer[]{
                                AudioFormat.DSD128.getValue(),
                                AudioFormat.DSD64.getValue(),
                                AudioFormat.PCM_384K.getValue(),
                                AudioFormat.PCM_192K.getValue(),
                                AudioFormat.PCM_96K.getValue(),
                                AudioFormat.PCM_48K.getValue()}),
                this::getTarget48k,
                this::setTarget48k)
                .setScale(scale), nativeVisibility);
        queue.add(new ChoicePreference<>(
                new String[]{
                        getRateLabel(RateLabelKey.STR_DOP64),
                        getRateLabel(RateLabelKey.STR_192K),
                        getRateLabel(RateLabelKey.STR_96K),
                        getRateLabel(RateLabelKey.STR_NATIVE)},
                new Integer[]{
                        AudioFormat.DSD64.getValue(),
                        AudioFormat.PCM_192K.getValue(),
                        AudioFormat.PCM_96K.getValue(),
                        AudioFormat.PCM_48K.getValue()},
                this::getTarget48k,
                this::setTarget48k)
                .setScale(scale), spdifVisibility);
        // For the 48 kHz and 44.1 kHz queues the leading DSD entry already appears from audio
        // version 1.
        if (viewModel.getAudioVersion() >= 1) {
            dsdPcmStrings = new String[]{
                    getString(StringResources.setting_dsd),
                    getRateLabel(RateLabelKey.STR_192K),
                    getRateLabel(RateLabelKey.STR_96K),
                    getRateLabel(RateLabelKey.STR_NATIVE)};
            dsdPcmValues = new Integer[]{
                    AudioFormat.DSD64.getValue(),
                    AudioFormat.PCM_192K.getValue(),
                    AudioFormat.PCM_96K.getValue(),
                    AudioFormat.PCM_48K.getValue()};
        } else {
            dsdPcmStrings = new String[]{
                    getRateLabel(RateLabelKey.STR_192K),
                    getRateLabel(RateLabelKey.STR_96K),
                    getRateLabel(RateLabelKey.STR_NATIVE)};
            dsdPcmValues = new Integer[]{
                    AudioFormat.PCM_192K.getValue(),
                    AudioFormat.PCM_96K.getValue(),
                    AudioFormat.PCM_48K.getValue()};
        }
        queue.add(new ChoicePreference<>(
                dsdPcmStrings,
                dsdPcmValues,
                this::getTarget48k,
                this::setTarget48k)
                .setScale(scale));
        items.add(queue);

        items.add(new Indicator(15));
        items.add(new Setting(getRateLabel(RateLabelKey.STR_44K1)));
        queue = new ChoiceQueue();
        queue.add(new ChoicePreference<>(
                prependString(
                        viewModel.isDsd256(), getRateLabel(RateLabelKey.STR_DSD256),
                        new String[]{
                                getRateLabel(RateLabelKey.STR_DSD128),
                                getRateLabel(RateLabelKey.STR_DSD64),
                                getRateLabel(RateLabelKey.STR_352K8),
                                getRateLabel(RateLabelKey.STR_176K4),
                                getRateLabel(RateLabelKey.STR_88K2),
                                getRateLabel(RateLabelKey.STR_NATIVE)}),
                prependInteger(
                        viewModel.isDsd256(), AudioFormat.DSD256.getValue(),
                        new Integer[]{
                                AudioFormat.DSD128.getValue(),
                                AudioFormat.DSD64.getValue(),
                                AudioFormat.PCM_352K8.getValue(),
                                AudioFormat.PCM_176K4.getValue(),
                                AudioFormat.PCM_88K2.getValue(),
                                AudioFormat.PCM_44K1.getValue()}),
                this::getTarget44k1,
                this::setTarget44k1)
                .setScale(scale), nativeVisibility);
        queue.add(new ChoicePreference<>(
                new String[]{
                        getRateLabel(RateLabelKey.STR_DOP64),
                        getRateLabel(RateLabelKey.STR_176K4),
                        getRateLabel(RateLabelKey.STR_88K2),
                        getRateLabel(RateLabelKey.STR_NATIVE)},
                new Integer[]{
                        AudioFormat.DSD64.getValue(),
                        AudioFormat.PCM_176K4.getValue(),
                        AudioFormat.PCM_88K2.getValue(),
                        AudioFormat.PCM_44K1.getValue()},
                this::getTarget44k1,
                this::setTarget44k1)
                .setScale(scale), spdifVisibility);
        if (viewModel.getAudioVersion() >= 1) {
            dsdPcmStrings = new String[]{
                    getString(StringResources.setting_dsd),
                    getRateLabel(RateLabelKey.STR_176K4),
                    getRateLabel(RateLabelKey.STR_88K2),
                    getRateLabel(RateLabelKey.STR_NATIVE)};
            dsdPcmValues = new Integer[]{
                    AudioFormat.DSD64.getValue(),
                    AudioFormat.PCM_176K4.getValue(),
                    AudioFormat.PCM_88K2.getValue(),
                    AudioFormat.PCM_44K1.getValue()};
        } else {
            dsdPcmStrings = new String[]{
                    getRateLabel(RateLabelKey.STR_176K4),
                    getRateLabel(RateLabelKey.STR_88K2),
                    getRateLabel(RateLabelKey.STR_NATIVE)};
            dsdPcmValues = new Integer[]{
                    AudioFormat.PCM_176K4.getValue(),
                    AudioFormat.PCM_88K2.getValue(),
                    AudioFormat.PCM_44K1.getValue()};
        }
        queue.add(new ChoicePreference<>(
                dsdPcmStrings,
                dsdPcmValues,
                this::getTarget44k1,
                this::setTarget44k1)
                .setScale(scale));
        items.add(queue);

        // Labels pair by position with BitDepthSelection: native with UNCHANGE, 16 bit with _16
        // and 24 bit with _24.
        items.add(new Indicator(15));
        items.add(new Setting(StringResources.pcm_output_bit_depth));
        items.add(new ChoicePreference<>(
                new int[]{
                        StringResources._native,
                        StringResources._16_bit,
                        StringResources._24_bit},
                new BitDepthSelection[]{
                        BitDepthSelection.UNCHANGE,
                        BitDepthSelection._16,
                        BitDepthSelection._24},
                this::getBitDepth,
                this::setBitDepth));

        // Re-adding the placeholder keeps it last. It is null on the very first build, before
        // buildSettingsList has created one.
        if (placeholderItem != null) {
            items.add(placeholderItem);
        }
    }

    // returns the values with the header put in front when the condition holds
    public final Integer[] prependInteger(boolean condition, Integer header, Integer[] values) {
        if (header != null && condition) {
            int length = (values == null) ? 1 : (values.length + 1);
            Integer[] section = new Integer[length];
            section[0] = header;
            if (values != null) {
                System.arraycopy(values, 0, section, 1, length - 1);
            }
            return section;
        } else {
            return values;
        }
    }

    // returns the values with the header put in front when the condition holds
    public final String[] prependString(boolean condition, String header, String[] values) {
        if (header != null && condition) {
            int length = (values == null) ? 1 : (values.length + 1);
            String[] section = new String[length];
            section[0] = header;
            if (values != null) {
                System.arraycopy(values, 0, section, 1, length - 1);
            }
            return section;
        } else {
            return values;
        }
    }

    /**
     * Must remove exactly the pairs that registerObservers adds. onPause calls it so each onResume
     * starts with fresh observers and receives the current stored values again.
     */
    public final void unregisterObservers() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.currentRendererUUID.removeObserver(uuidObserver);
        settings.rendererVolumeControlMode.removeObserver(volumeModeObserver);
        settings.rendererFPBrightnessLive.removeObserver(integerObserver);
        settings.rendererFPModeLive.removeObserver(integerObserver);
        settings.rendererSleepLive.removeObserver(integerObserver);
        settings.rendererNetworkLEDEnableLive.removeObserver(flagObserver);
        settings.rendererLeedhVolLive.removeObserver(flagObserver);
        settings.rendererMaxVolLive.removeObserver(integerObserver);
        settings.rendererAnalogBalanceLive.removeObserver(integerObserver);
        settings.rendererAnalogAudioLevelLive.removeObserver(integerObserver);
        settings.rendererNetworkLEDEnableLive.removeObserver(flagObserver);
        settings.rendererDeemphasis.removeObserver(flagObserver);
        settings.rendererDigitalOutLive.removeObserver(integerObserver);
        settings.rendererMQAMode.removeObserver(integerObserver);
        settings.rendererMagicPlayEnableLive.removeObserver(flagObserver);
        settings.rendererRoonEnableLive.removeObserver(flagObserver);
        settings.rendererSpotifyEnableLive.removeObserver(flagObserver);
        settings.rendererSongCastEnableLive.removeObserver(flagObserver);
        settings.rendererPlaybackClkSource.removeObserver(stringObserver);
        settings.rendererOutputClkSource.removeObserver(stringObserver);
        settings.rendererUSFilterDSDLive.removeObserver(flagObserver);
        settings.rendererResamplingEnable.removeObserver(resamplingEnableObserver);
        settings.rendererResamplingDSD2PCMLive.removeObserver(integerObserver);
        settings.rendererResamplingDSDFreqLive.removeObserver(integerObserver);
        settings.rendererResamplingDataUpdate.removeObserver(integerObserver);
        settings.rendererResamplingBitDepthLive.removeObserver(integerObserver);
        settings.currentRendererSupportTidal.removeObserver(flagObserver);
        settings.currentRendererSupportVeltabex.removeObserver(flagObserver);
        settings.currentRendererSupportRadio.removeObserver(flagObserver);
        settings.currentRendererSupportSpotiy.removeObserver(flagObserver);
        settings.currentRendererSupportPlex.removeObserver(flagObserver);
        viewModel.rendererIdLive.removeObserver(deviceNameObserver);
        viewModel.valuesChanged.removeObserver(sourceObserver);
        viewModel.nameReset.removeObserver(dataUpdateObserver);
        viewModel.settingsRefresh.removeObserver(focusObserver);
        viewModel.volumeLive.removeObserver(bitDepthObserver);
        viewModel.volumeReset.removeObserver(dialogObserver);
    }

    /**
     * Sends the uuid and about text from newInstance to the view model. With no arguments bundle,
     * the view model is left as is.
     */
    public final void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            String uuid = arguments.getString("ID_KEY");
            String about = arguments.getString("ABOUT_KEY");
            viewModel.setRendererName(uuid);
            viewModel.putRendererValue(uuid, about);
        }
    }

    /**
     * Order matters: bindViews fills the view fields, initViewModel creates viewModel, and
     * setupFragment then uses both. stateSaved is reset because a new view is being built.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_setting, container, false);
        stateSaved = false;
        bindViews(view);
        initViewModel();
        setupFragment(savedInstanceState);
        return view;
    }

    /**
     * Undoes setupFragment: the back stack listener goes and resampling is disabled. The view
     * model is told whether a state save preceded this call. nameItem is marked through
     * parentDetected for any code that still holds the tile.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        }
        viewModel.disableResampling();
        viewModel.onSourceDisconnected(stateSaved);
        if (nameItem != null) {
            nameItem.parentDetected = true;
        }
    }

    /**
     * Observers are detached on every pause, so no LiveData callback touches the views while the
     * fragment is not resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterObservers();
    }

    /**
     * stateSaved is cleared before registering, because a resume after onSaveInstanceState means
     * the fragment is in use again.
     */
    @Override
    public void onResume() {
        super.onResume();
        stateSaved = false;
        registerObservers();
    }

    /**
     * Recorded so onDestroyView can report whether the state was saved first.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    /**
     * Redraws the whole list if notifications are enabled. Otherwise it only marks pendingNotify
     * for setNotifyEnabled to replay. Exceptions from notifyDataSetChanged are logged instead of
     * thrown, and pendingNotify then counts as handled. With no adapter, pendingNotify is left
     * unchanged.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void notifyAdapterChanged() {
        if (listView != null) {
            if (notifyEnabled) {
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Logger.error(TAG, e.toString());
                    }
                    pendingNotify = false;
                }
            } else {
                pendingNotify = true;
            }
        }
    }

    /**
     * Removes every row after the resampling marker except the placeholder, so addDsdSettings can
     * append a fresh set. Rows are collected into a separate list first, which keeps the indexed
     * loop from running over a list that is shrinking. Any exception during the scan is logged,
     * and the rows collected so far are still removed.
     */
    public final void removeStaleItems() {
        if (resamplingItem != null) {
            ArrayList<Object> removable = new ArrayList<>();
            try {
                int start = items.indexOf(resamplingItem);
                for (int i = start + 1; i < items.size(); i++) {
                    Object item = items.get(i);
                    if (item != placeholderItem) {
                        removable.add(item);
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
            items.removeAll(removable);
        }
    }

    /**
     * Attaches every observer with this fragment as lifecycle owner. Shared observers such as
     * integerObserver and flagObserver serve many LiveData fields at once. LiveData delivers each
     * stored value to a newly added observer, so this call also replays current state, including
     * the list rebuild in deviceNameObserver.
     */
    public final void registerObservers() {
        AppSettings settings = ConfigManager.getInstance().getAppSettings();
        settings.currentRendererUUID.observe(this, uuidObserver);
        settings.rendererVolumeControlMode.observe(this, volumeModeObserver);
        settings.rendererFPBrightnessLive.observe(this, integerObserver);
        settings.rendererFPModeLive.observe(this, integerObserver);
        settings.rendererSleepLive.observe(this, integerObserver);
        settings.rendererNetworkLEDEnableLive.observe(this, flagObserver);
        settings.rendererLeedhVolLive.observe(this, flagObserver);
        settings.rendererMaxVolLive.observe(this, integerObserver);
        settings.rendererAnalogBalanceLive.observe(this, integerObserver);
        settings.rendererAnalogAudioLevelLive.observe(this, integerObserver);
        settings.rendererNetworkLEDEnableLive.observe(this, flagObserver);
        settings.rendererDeemphasis.observe(this, flagObserver);
        settings.rendererDigitalOutLive.observe(this, integerObserver);
        settings.rendererMQAMode.observe(this, integerObserver);
        settings.rendererMagicPlayEnableLive.observe(this, flagObserver);
        settings.rendererRoonEnableLive.observe(this, flagObserver);
        settings.rendererSpotifyEnableLive.observe(this, flagObserver);
        settings.rendererSongCastEnableLive.observe(this, flagObserver);
        settings.rendererPlaybackClkSource.observe(this, stringObserver);
        settings.rendererOutputClkSource.observe(this, stringObserver);
        settings.rendererUSFilterDSDLive.observe(this, flagObserver);
        settings.rendererResamplingEnable.observe(this, resamplingEnableObserver);
        settings.rendererResamplingDSD2PCMLive.observe(this, integerObserver);
        settings.rendererResamplingDSDFreqLive.observe(this, integerObserver);
        settings.rendererResamplingDataUpdate.observe(this, integerObserver);
        settings.rendererResamplingBitDepthLive.observe(this, integerObserver);
        settings.currentRendererSupportTidal.observe(this, flagObserver);
        settings.currentRendererSupportVeltabex.observe(this, flagObserver);
        settings.currentRendererSupportRadio.observe(this, flagObserver);
        settings.currentRendererSupportSpotiy.observe(this, flagObserver);
        settings.currentRendererSupportPlex.observe(this, flagObserver);
        viewModel.rendererIdLive.observe(this, deviceNameObserver);
        viewModel.valuesChanged.observe(this, sourceObserver);
        viewModel.nameReset.observe(this, dataUpdateObserver);
        viewModel.settingsRefresh.observe(this, focusObserver);
        viewModel.volumeLive.observe(this, bitDepthObserver);
        viewModel.volumeReset.observe(this, dialogObserver);
    }

    /**
     * Re-enabling while a redraw is pending posts one after 500 ms instead of redrawing at once.
     * The posted call checks notifyEnabled again, so if tracking resumed within those 500 ms it
     * only re-marks pendingNotify.
     */
    public final void setNotifyEnabled(boolean enabled) {
        notifyEnabled = enabled;
        if (pendingNotify) {
            View view = listView;
            if (view != null) {
                view.postDelayed(() -> notifyAdapterChanged(), 500L);
            }
        }
    }

    /**
     * Gates the MQA, streaming, invert-phase and ultrasonic-filter sections. It needs the config
     * flag and VendorChecks.isAllowed on the current server, and is false when the fragment is
     * detached or no server is selected.
     */
    public boolean isAdvancedFunctionSupported() {
        Context context = getContext();
        if (context != null && context.getResources().getBoolean(ConfigIds.setting_support_adv_func)) {
            DeviceInfo info = PlayerController.getInstance().getCurrentServer();
            if (info != null && VendorChecks.isAllowed(info)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gates the network LED section together with hasResolvedE. It needs the config flag and a
     * current server that passes VendorChecks.isNotFabrikamOrArcanum.
     */
    public boolean isNetworkLedSupported() {
        Context context = getContext();
        if (context != null && context.getResources().getBoolean(ConfigIds.setting_support_network_led)) {
            DeviceInfo info = PlayerController.getInstance().getCurrentServer();
            if (info != null && VendorChecks.isNotFabrikamOrArcanum(info)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gates both front panel sections. It needs the config flag and a current server that passes
     * VendorChecks.isAllowedForRenderer.
     */
    public boolean isFrontPanelSupported() {
        Context context = getContext();
        if (context != null && context.getResources().getBoolean(ConfigIds.setting_support_panel)) {
            DeviceInfo info = PlayerController.getInstance().getCurrentServer();
            if (info != null && VendorChecks.isAllowedForRenderer(info)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether slot 1 holds the power switch or null in both list builders.
     */
    public boolean isPowerSupported() {
        Context context = getContext();
        if (context != null && context.getResources().getBoolean(ConfigIds.setting_support_power)) {
            DeviceInfo info = PlayerController.getInstance().getCurrentServer();
            if (info != null && VendorChecks.isAllowedForServer(info)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Together with hasResolvedS, decides whether the resampling section is built.
     * resamplingEnableObserver also checks it before rebuilding.
     */
    public boolean isSamplingSupported() {
        Context context = getContext();
        if (context != null && context.getResources().getBoolean(ConfigIds.setting_support_sampling)) {
            DeviceInfo info = PlayerController.getInstance().getCurrentServer();
            if (info != null && VendorChecks.isAllowedForPreamp(info)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gates the digital output menu, the analog level section and the de-emphasis/active-output
     * section. It uses VendorChecks.isAllowedForAmp.
     */
    public boolean isSetOutputSupported() {
        Context context = getContext();
        if (context != null && context.getResources().getBoolean(ConfigIds.setting_support_set_output)) {
            DeviceInfo info = PlayerController.getInstance().getCurrentServer();
            if (info != null && VendorChecks.isAllowedForAmp(info)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gates the max volume and balance sliders. It uses VendorChecks.isAllowedForPcmOutput.
     */
    public boolean isSetVolumeSupported() {
        Context context = getContext();
        if (context != null && context.getResources().getBoolean(ConfigIds.setting_support_set_volume)) {
            DeviceInfo info = PlayerController.getInstance().getCurrentServer();
            if (info != null && VendorChecks.isAllowedForPcmOutput(info)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys accepted by getRateLabel. DSD and DoP keys yield a format name and a number, STR_NATIVE
     * yields the native string, and the rest yield a kHz value.
     */
    public enum RateLabelKey {
        STR_DSD512,
        STR_DSD256,
        STR_DSD128,
        STR_DSD64,
        STR_DOP64,
        STR_384K,
        STR_352K8,
        STR_192K,
        STR_176K4,
        STR_96K,
        STR_88K2,
        STR_48K,
        STR_44K1,
        STR_NATIVE
    }
}
