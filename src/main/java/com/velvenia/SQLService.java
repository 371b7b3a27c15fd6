/*
 * Singleton that maps each server uuid to a library database file and a version number. The
 * versions live in one Properties object that initDbPath loads and that each change writes back
 * whole. The download itself runs in native code on the path this class computes.
 */
package com.velvenia;

import android.text.TextUtils;

import app.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The servers' library databases: "uuid.db" in the folder set by initDbPath, their versions in
 * "servers.properties" beside them.
 */
public class SQLService {
    public static final String TAG = "SQLService";
    private static SQLService instance;
    private final Properties versions = new Properties();
    private String dbPath;

    public static synchronized SQLService getInstance() {
        if (instance == null) {
            instance = new SQLService();
        }
        return instance;
    }

    public synchronized void initDbPath(String path) {
        this.dbPath = path;
        // Versions recorded before this call, or from an earlier folder, are dropped and replaced
        // by the file's contents; a missing file leaves the set empty.
        this.versions.clear();
        File file = recordFile();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                this.versions.load(in);
            } catch (IOException e) {
                Logger.error(TAG, e.toString());
            }
        }
    }

    public synchronized String getServerDbPath(String uuid) {
        return new File(this.dbPath, uuid + ".db").getPath();
    }

    public synchronized boolean hasServerDb(String uuid) {
        // False before initDbPath, for a null or empty uuid, or when the path is missing or is a
        // directory.
        return this.dbPath != null && !TextUtils.isEmpty(uuid) && new File(getServerDbPath(uuid)).isFile();
    }

    public synchronized void updateServer(String uuid, String version) {
        this.versions.setProperty(uuid, version);
        save();
    }

    // -1 when none is recorded
    public synchronized int loadServer(String uuid) {
        String version = this.versions.getProperty(uuid);
        try {
            // Versions are stored as text, so "7 " parses to 7 after the trim, while "abc" or an
            // empty value gives -1, the same as an absent uuid.
            return version == null ? -1 : Integer.parseInt(version.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public synchronized void removeServer(String uuid) {
        // Only an entry that existed triggers a write, so removing an unknown uuid leaves the file
        // untouched.
        if (this.versions.remove(uuid) != null) {
            save();
        }
    }

    /**
     * The device library fetches the server's database into getServerDbPath(uuid) and reports
     * its progress and the finished file through UPnP_Manager.
     */
    public void downloadDatabaseInBackground(String uuid) {
        // Not synchronized; the path comes from getServerDbPath, the same place hasServerDb later
        // checks for the file.
        _downloadDatabase(uuid, getServerDbPath(uuid));
    }

    public void stopConversion() {
        _stopConversion();
    }

    private static native void _downloadDatabase(String uuid, String path);

    private static native void _stopConversion();

    private File recordFile() {
        return new File(this.dbPath, "servers.properties");
    }

    private void save() {
        // Before initDbPath there is no folder, so changes stay in memory only and the next
        // initDbPath clears them.
        if (this.dbPath == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(recordFile())) {
            this.versions.store(out, null);
        } catch (IOException e) {
            Logger.error(TAG, e.toString());
        }
    }
}
