/*
 * Checks that EncryptedFileDataSource rejects a missing file and an empty file with IOException,
 * and that close still returns after each failed open, so the same source can be opened again.
 */
package com.lanritix.audiostreaming.service.audio.player.datasource;

import static org.junit.Assert.assertThrows;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.lanritix.audiostreaming.utils.AES256Crypter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class EncryptedFileDataSourceTest {

    @Test
    public void aMissingOrEmptyFileFailsToOpenAndTheSourceStillCloses() throws Exception {
        EncryptedFileDataSource source = new EncryptedFileDataSource(new AES256Crypter("key", "iv"));
        assertThrows(IOException.class, () -> source.open(new DataSpec(Uri.parse("/nonexistent/song.mp3"))));
        // Closing after a failed open must not throw, and the same source is then opened again.
        source.close();
        // A download that failed leaves an empty file.
        File empty = File.createTempFile("song", ".mp3");
        empty.deleteOnExit();
        // The empty file exists, yet it fails like the missing one.
        assertThrows(IOException.class, () -> source.open(new DataSpec(Uri.parse(empty.getPath()))));
        source.close();
    }
}
