/*
 * An ExoPlayer data source that plays a local encrypted file. On open it reads and decrypts the
 * whole file into memory, then serves reads and the URI from a ByteArrayDataSource over the
 * decrypted bytes. The URI string is used directly as a file path. read and getUri depend on a
 * successful open, since the inner source is created only there.
 */
package com.lanritix.audiostreaming.service.audio.player.datasource;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.gms.common.util.IOUtils;
import com.lanritix.audiostreaming.utils.AES256Crypter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class EncryptedFileDataSource implements DataSource {

    private AES256Crypter crypter;
    private DataSource dataSource;

    public EncryptedFileDataSource(AES256Crypter crypter) {
        this.crypter = crypter;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {

    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        File inputFile = new File(dataSpec.uri.toString());
        if (inputFile.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(inputFile);
                byte[] encryptedBytes = IOUtils.toByteArray(inputStream);
                IOUtils.closeQuietly(inputStream);

                byte[] decryptedBytes = new byte[encryptedBytes.length];
                // The output buffer has exactly the input's length, so decryption must yield
                // plaintext of the same size as the file.
                crypter.decrypt(encryptedBytes, decryptedBytes, 0, encryptedBytes.length);

                dataSource = new ByteArrayDataSource(decryptedBytes);
                // The inner source applies the spec's position and length; for example, opening at
                // position 1000 skips the first 1000 decrypted bytes. Every open reads and
                // decrypts the whole file again.
                return dataSource.open(dataSpec);

            } catch (Exception e) {
                // Any failure while reading or decrypting is thrown as an IOException, as is a
                // missing file.
                throw new IOException(e);
            }
        } else {
            throw new FileNotFoundException(inputFile.getPath());
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return dataSource.read(buffer, offset, length);
    }

    @Override
    public Uri getUri() {
        return dataSource.getUri();
    }

    @Override
    public void close() throws IOException {
        // The player also closes a source whose open threw, before any data source was made.
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
