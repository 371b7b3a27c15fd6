/*
 * Keeps a title, a subtitle and a visibility flag for the playback overlay, and turns them into
 * two LiveData flags for the UI. updateOverlay sets overlayVisible from whether a title is set and
 * from the configured display mode, and for the transient mode it posts a hide five seconds later.
 * scheduleShow runs updateOverlay and then shows the controls 100 ms later. Both timers run on one
 * main-looper Handler. createSession builds an AudioInput only while visible is true.
 */
package app.playback;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.log.Logger;

import app.data.RetentionMode;

import app.library.model.AudioInput;

import app.settings.AppStateViewModel;

import app.history.AppSettings;

import app.settings.ConfigManager;

public class OverlayViewModel extends ViewModel {
    public static final String TAG = "p1.c";

    public String title;

    public boolean visible;

    public String subtitle;
    public MutableLiveData<Boolean> overlayVisible = new MutableLiveData<>(false);
    public MutableLiveData<Boolean> controlsVisible = new MutableLiveData<>(false);

    public final Handler handler = new Handler(Looper.getMainLooper());

    public final Runnable hideRunnable = this::hideOverlay;

    private void showControls() {
        controlsVisible.postValue(true);
    }

    private void hideOverlay() {
        overlayVisible.postValue(false);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns null while visible is false. Otherwise the title-based AudioInput gets the settings'
     * connectedServerIPMap, which is read while holding that map's monitor.
     */
    public AudioInput createSession() {
        AudioInput session = null;
        if (visible) {
            session = new AudioInput(title);
            AppSettings settings = ConfigManager.getInstance().getAppSettings();
            synchronized (settings.connectedServerIPMap) {
                session.setExtras(settings.connectedServerIPMap);
            }
        }
        return session;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void scheduleShow() {
        updateOverlay();
        handler.postDelayed(this::showControls, 100);
    }

    public boolean isTitleEmpty() {
        return TextUtils.isEmpty(title);
    }

    public void updateOverlay() {
        try {
            // Clears any pending auto-hide first, so a timer from an earlier transient showing
            // cannot hide an overlay that is shown again now.
            handler.removeCallbacks(hideRunnable);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
        // The overlay is only shown while there is no title
        if (!isTitleEmpty()) {
            overlayVisible.postValue(false);
        } else {
            int mode = ConfigManager.getInstance().getAppSettings().getFullScreenAlbumDisplayMode();
            // NONE keeps the overlay hidden. TRANSIENT shows it and hides it after 5000 ms. Any
            // other code shows it with no timer.
            if (mode == RetentionMode.NONE.getCode()) {
                overlayVisible.postValue(false);
            } else if (mode == RetentionMode.TRANSIENT.getCode()) {
                overlayVisible.postValue(true);
                handler.postDelayed(hideRunnable, 5000);
            } else {
                overlayVisible.postValue(true);
            }
        }
    }

    public void disableAutoHide() {
        AppStateViewModel.getInstance().setFullAlbum(false);
    }

    /**
     * Null or empty titles are ignored, so this setter never clears a title. Once a title is set,
     * isTitleEmpty stays false and updateOverlay keeps the overlay hidden.
     */
    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            this.title = title;
        }
    }

    public void setSubtitle(String subTitle) {
        if (!TextUtils.isEmpty(subTitle)) {
            this.subtitle = subTitle;
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

}
