package standin;

import app.remote.ConfigKey;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.function.BiConsumer;

/**
 * Stands in for a device's firmware service (the renderer's or the music server's): the installed
 * version, a newer one on offer, its download with the progress the device reports, and the
 * upgrade. The device answers each request with a (key, value) message, a version as JSON.
 */
public class SimulatedFirmware {
    String installed, offered;
    /** How far the download is, in percent; -1 while nothing is downloading. */
    int progress = -1;
    int upgrades;
    final BiConsumer<ConfigKey, String> answer;

    SimulatedFirmware(String installed, String offered, BiConsumer<ConfigKey, String> answer) {
        this.installed = installed;
        this.offered = offered;
        this.answer = answer;
    }

    /** "20.2" is id 2002, released on 20200115 (versionDate). */
    static String json(String version) {
        String[] parts = version.split("\\.");
        int id = Integer.parseInt(parts[0]) * 100 + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
        return "{\"versionId\":" + id + ",\"versionDate\":" + released(version).format(DateTimeFormatter.BASIC_ISO_DATE)
                + ",\"versionName\":\"" + version + "\",\"version\":\"" + version + "\"}";
    }

    /** A version's release: major version 20 came out in 2020, each minor one a week after the one before. */
    static LocalDate released(String version) {
        String[] parts = version.split("\\.");
        return LocalDate.of(2000 + Integer.parseInt(parts[0]), 1, 1).plusWeeks(parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
    }

    void protocol() {
        answer.accept(ConfigKey.Protocol, "2");
    }

    void current() {
        answer.accept(ConfigKey.CurrentVersion, json(installed));
    }

    /** The newest version there is: the one on offer, else the installed one. */
    void checkNew() {
        answer.accept(ConfigKey.CheckNewVersion, json(offered != null ? offered : installed));
    }

    void download() {
        if (offered != null) {
            progress = 0;
            answer.accept(ConfigKey.Download, "");
        }
    }

    /** Each request for the progress finds the download a quarter further. */
    void progress() {
        if (progress >= 0) {
            progress = Math.min(100, progress + 25);
            answer.accept(ConfigKey.Progress, String.valueOf(progress));
        }
    }

    /** Installs a finished download; true when it did. */
    boolean upgrade() {
        if (progress == 100) {
            installed = offered;
            offered = null;
            progress = -1;
            upgrades++;
            answer.accept(ConfigKey.Upgrade, "");
            return true;
        }
        return false;
    }
}
