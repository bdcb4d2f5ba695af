/*
 * Supplies an ExoPlayer data source factory for a given media URL.
 */
package com.lanritix.audiostreaming.service.audio.player.datasource;

import com.google.android.exoplayer2.upstream.DataSource;

public interface DataSourceFactoryFactory {

    DataSource.Factory getFactory(String source);
}
