/*
 * Stand-in for media3's HLS module (media3-exoplayer-hls), which Maven Central does not serve.
 * DefaultMediaSourceFactory loads HlsMediaSource.Factory by reflection for an application/x-mpegURL
 * item. This one reads the URL through the player's own data source, as the real module reads the
 * playlist, but parses no playlist: it hands the bytes to the progressive extractors, so a playlist
 * plays nothing and ends in the player's error path.
 */
package androidx.media3.exoplayer.hls

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource

@UnstableApi
class HlsMediaSource private constructor() {
    class Factory(dataSourceFactory: DataSource.Factory) :
        MediaSource.Factory by ProgressiveMediaSource.Factory(dataSourceFactory)
}
