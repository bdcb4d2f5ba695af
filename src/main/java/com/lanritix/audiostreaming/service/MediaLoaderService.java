/*
 * Downloads tracks with the system DownloadManager into the app's external "Downloads" folder,
 * then encrypts each finished file in place and renames it. It then announces the file with an
 * ACTION_CRYPTER_COMPLETE broadcast that carries the id and the new path. The constructor
 * registers this object for download-complete broadcasts, and innerDownloadTrack stores each
 * DownloadManager reference against its track id so onReceive can map a completion back to its
 * file. File names embed a random per-instance id, so one instance does not find another's plain
 * or encrypted track files. cleanCache and fileExpired age out cached files by their modification
 * time.
 */
package com.lanritix.audiostreaming.service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lanritix.audiostreaming.utils.AES256Crypter;

import java.io.File;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class MediaLoaderService extends BroadcastReceiver {

    /**
     * Action and extras ("UUID", "streamUrl") that DownloadController listens for.
     */
    public static final String ACTION_CRYPTER_COMPLETE = "com.selraTia.MediaLoaderService.CRYPTER_COMPLETE";
    public static final String EXTRA_CRYPTER_TRACK_ID = "track_id";
    /**
     * 3 * 60 = 180 minutes; cleanCache deletes "track-" files at least this old.
     */
    final private static long CACHE_FILE_TTL_MINUTES = 3 * 60;
    /**
     * Five random lowercase letters, made once per instance and built into track file names.
     */
    final private String instanceID;
    /**
     * Maps a DownloadManager reference to a track id; filled when a download is enqueued and read
     * when it completes.
     */
    private Map<Long, String> trackDownloadQueueMap;
    private String baseDir;
    private Context context;
    private DownloadManager mgr;
    private final AES256Crypter crypter;


    public MediaLoaderService(Context context) {
        this.context = context;
        this.trackDownloadQueueMap = new HashMap<>();
        this.mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // This is the folder that setDestinationInExternalFilesDir writes to with "Downloads", so
        // the name-based lookups below find downloaded files.
        this.baseDir = this.context.getExternalFilesDir("Downloads").getAbsolutePath();
        this.instanceID = getRandomString(5);
        // The key material is made once and kept, so files encrypted by an earlier instance still
        // decrypt after the app restarts.
        SharedPreferences keys = context.getSharedPreferences("MediaLoaderService", Context.MODE_PRIVATE);
        if (!keys.contains("key")) {
            keys.edit().putString("key", getRandomString(16)).putString("iv", getRandomString(16)).apply();
        }
        this.crypter = new AES256Crypter(keys.getString("key", null), keys.getString("iv", null));
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction("exit");
        context.registerReceiver(this, filter);
    }

    public AES256Crypter getCrypter() {
        return crypter;
    }


    public void innerDownloadTrack(String link, String id, boolean show, String title) {
        File currentTrack = new File(baseDir, getTrackFilename(id));
        // While any download is pending or running, an existing file with this name is left in
        // place.
        if (currentTrack.exists() && !isBusy()) {
            Log.i("LanritixMP", "track " + id + " exists, delete it");
            currentTrack.delete();
        }
        Uri track_uri = Uri.parse(link);
        // Downloads run over mobile or Wi-Fi only and never while roaming; they stay out of the
        // Downloads UI, and a notification shows only when show is true.
        Long reference = mgr.enqueue(new DownloadManager.Request(track_uri)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                .setAllowedOverRoaming(false)
                .setNotificationVisibility(show ? DownloadManager.Request.VISIBILITY_VISIBLE : DownloadManager.Request.VISIBILITY_HIDDEN)
                .setVisibleInDownloadsUi(false)
                .setTitle(title)
                .setDestinationInExternalFilesDir(context, "Downloads",
                        getTrackFilename(id))
        );
        // ACTION_DOWNLOAD_COMPLETE reports this same reference back as EXTRA_DOWNLOAD_ID.
        trackDownloadQueueMap.put(reference, id);
    }

    public void downloadTrack(String link, String id) {
        innerDownloadTrack(link, id, false, "");
    }


    public void downloadPublicTrack(String link, String id, String title) {
        innerDownloadTrack(link, id, true, title);
    }


    /**
     * For id "42" and instance "abcde" this gives track-42-abcde.mp4.
     */
    private String getTrackFilename(String id) {
        return "track-" + id + "-" + instanceID + ".mp4";
    }

    private String getTrackFilenameCrypted(String id) {
        return "track-" + id + "-" + instanceID + ".crypt.mp4";
    }

    private String getUserTrackFilename(String id) {
        return "user-track-" + id + "-" + instanceID + ".mp4";
    }

    /**
     * Unlike the other names this one has no instance id, e.g. user-track-42-.crypt.mp4, so any
     * instance finds it again.
     */
    public String getUserTrackFilenameCrypted(String id) {
        return "user-track-" + id + "-" + ".crypt.mp4";
    }


    /**
     * Returns the path only if the file exists and null otherwise; encryptFile and onReceive skip
     * the id on null.
     */
    private String getLocation(String id) {
        File track = new File(baseDir, getTrackFilename(id));
        if (track.exists()) {
            return track.getAbsolutePath();
        } else {
            return null;
        }
    }

    public String getLocationCrypted(String id) {
        File track = new File(baseDir, getTrackFilenameCrypted(id));
        if (track.exists()) {
            return track.getAbsolutePath();
        } else {
            return null;
        }
    }

    public String getUserLocationCrypted(String id) {
        File track = new File(baseDir, getUserTrackFilenameCrypted(id));
        if (track.exists()) {
            return track.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * TimeUnit.convert truncates, so a file 179 minutes 59 seconds old is kept and one 180 minutes
     * old is deleted. Every file whose name starts with "track-" is checked whatever its instance
     * id, while user-track files never match and are kept.
     */
    public void cleanCache() {
        Date currentDate = new Date();
        File dir = new File(baseDir);
        File[] children = dir.listFiles();
        for (File file : children) {
            if (file.getName().startsWith("track-")) {
                Date fecha = new Date(file.lastModified());
                long diff = currentDate.getTime() - fecha.getTime();
                if (TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS) >= CACHE_FILE_TTL_MINUTES) {
                    file.delete();
                }
            }
        }
    }

    /**
     * The query already filters to pending or running downloads, so any first row means at least
     * one such download exists. The cursor is closed on both return paths.
     */
    public boolean isBusy() {
        Cursor c = getCursorForPendingOrRunningDownloads();
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING) {
                c.close();
                return true;
            }
        }
        c.close();
        return false;
    }

    private Cursor getCursorForPendingOrRunningDownloads() {
        DownloadManager.Query statusFlags = new DownloadManager.Query();
        statusFlags.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
        return mgr.query(statusFlags);
    }


    /**
     * True when this instance's plain track file exists and was last modified 10 or more minutes
     * ago; a missing file counts as not expired.
     */
    public boolean fileExpired(String id) {
        Date currentDate = new Date();
        File file = new File(baseDir, getTrackFilename(id));
        if (file.exists()) {
            Date fecha = new Date(file.lastModified());
            long diff = currentDate.getTime() - fecha.getTime();
            if (TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS) >= 10 &&
                    file.getName().startsWith("track-")
            ) {
                return true;
            }
        }
        return false;
    }


    public void deleteFile(String id) {
        File file = new File(baseDir, getTrackFilename(id));
        if (file.exists()) {
            file.delete();
        }

    }

    /**
     * from is a track id, resolved to this instance's plain file name; to is a full file name in
     * the same folder.
     */
    public void renameFile(String from, String to) {
        File file = new File(baseDir, getTrackFilename(from));
        if (file.exists()) {
            file.renameTo(new File(baseDir, to));
        }

    }

    public void renameEncryptedFile(String from, String to) {
        File file = new File(baseDir, getTrackFilenameCrypted(from));
        if (file.exists()) {
            file.renameTo(new File(baseDir, to));
        }

    }


    /**
     * The plain file is encrypted at its own path and renamed to the .crypt name before the path
     * is looked up, so the broadcast carries the renamed file's path. Nothing happens if the plain
     * file does not exist.
     */
    public void encryptFile(String id) {
        String url = getLocation(id);
        if (url != null) {
            crypter.crypt(url);
            renameFile(id, getTrackFilenameCrypted(id));
            this.context.sendBroadcast(
                    buildFileEncriptedIntent(id, getLocationCrypted(id))
            );
        }

    }

    private Intent buildFileEncriptedIntent(String uuid, String streamUrl) {
        Intent intent = new Intent(MediaLoaderService.ACTION_CRYPTER_COMPLETE);
        Bundle bundle = new Bundle();
        bundle.putString("UUID", uuid);
        bundle.putString("streamUrl", streamUrl);
        intent.putExtras(bundle);
        return intent;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                // Completions for downloads not in the map, or whose file is missing, are skipped.
                Long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                String id = trackDownloadQueueMap.get(reference);
                if (id == null) {
                    break;
                }
                String location = getLocation(id);
                if (location == null) {
                    break;
                }
                encryptFile(id);
                break;
            case "exit":
                // After "exit" this instance stops receiving, so downloads that finish later are
                // not encrypted.
                context.unregisterReceiver(this);
                break;
        }
    }

    // Random lowercase letters; also used for the crypter's key material
    private String getRandomString(int length) {
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // For example, nextFloat 0.5 gives 0.5 * 26 = 13 and 97 + 13 = 110, which is 'n'.
            // Because nextFloat stays below 1, the offset stays between 0 and 25.
            sb.append((char) (97 + (int) (random.nextFloat() * 26)));
        }
        return sb.toString();
    }
}
