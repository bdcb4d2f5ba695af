/*
 * Round-trips a downloaded track through encryption. MediaLoaderService queues the download with
 * the system DownloadManager; the test writes the file and broadcasts completion, and the loader
 * stores it encrypted. A second loader's crypter then reads it through EncryptedFileDataSource, as
 * after a restart.
 */
package com.lanritix.audiostreaming.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.lanritix.audiostreaming.service.audio.player.datasource.EncryptedFileDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaLoaderServiceTest {

    @Test
    public void encryptedTrackPlaysBackAsThePlainBytes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MediaLoaderService loader = new MediaLoaderService(context);
        byte[] plain = new byte[5000];
        // A varying byte pattern, so an unchanged copy would show up in the comparison below.
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 31);
        loader.downloadTrack("http://127.0.0.1/song-1.mp3", "song-1");
        // Plays the system download manager's part: it writes the file and reports completion.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        // Request 0 is the one downloadTrack queued; the plain bytes go to its destination path.
        Files.write(new File(shadowOf(downloads.getRequest(0)).getDestination().getPath()).toPath(), plain);
        // Download id 0 matches that first request, so the loader's receiver takes this
        // completion.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // Running the main looper delivers the broadcast and lets the loader encrypt before the
        // file is read.
        shadowOf(Looper.getMainLooper()).idle();

        File crypted = new File(loader.getLocationCrypted("song-1"));
        byte[] stored = Files.readAllBytes(crypted.toPath());
        assertEquals(plain.length, stored.length);
        // Encryption keeps the size, 5000 bytes in and 5000 stored, but changes the content.
        assertFalse(Arrays.equals(plain, stored));

        // Read back through a new loader, as after the app restarts.
        EncryptedFileDataSource source = new EncryptedFileDataSource(new MediaLoaderService(context).getCrypter());
        // open reports the plain length, 5000.
        assertEquals(plain.length, source.open(new DataSpec(Uri.parse(crypted.getAbsolutePath()))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Reads in 1 KB chunks until read returns no bytes or end of input.
        for (int n; (n = source.read(buffer, 0, buffer.length)) > 0; ) out.write(buffer, 0, n);
        assertArrayEquals(plain, out.toByteArray());
    }
}
