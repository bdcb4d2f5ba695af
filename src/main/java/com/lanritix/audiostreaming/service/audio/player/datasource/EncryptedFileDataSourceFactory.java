/*
 * Gives ExoPlayer a new EncryptedFileDataSource whenever it needs one. Every source it makes
 * decrypts with the one crypter passed to the constructor.
 */
package com.lanritix.audiostreaming.service.audio.player.datasource;

import com.google.android.exoplayer2.upstream.DataSource;
import com.lanritix.audiostreaming.utils.AES256Crypter;

public class EncryptedFileDataSourceFactory implements DataSource.Factory {

    private AES256Crypter crypter;

    public EncryptedFileDataSourceFactory(AES256Crypter crypter) {
        this.crypter = crypter;
    }

    @Override
    public DataSource createDataSource() {
        return new EncryptedFileDataSource(crypter);
    }
}
