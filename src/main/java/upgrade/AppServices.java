package upgrade;

/**
 * What an UpgradeController asks of the app as its steps change: requests to the device, the
 * device's name for the dialog, and a search for the device after it restarts.
 */
public interface AppServices {
    void rescanDevice();

    void onIdle();

    void onChecking();

    void onDownloading();

    void onUpgrading();

    void onFinished();

    void onUpdateAvailable();

    void onProtocolChanged();

    void onRefresh();

    void onUpgradeStarted();

    String getSourceName();
}
