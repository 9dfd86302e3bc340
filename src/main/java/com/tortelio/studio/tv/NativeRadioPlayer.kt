package com.tortelio.studio.tv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * The page's "QMenuAudio": plays a streamed radio URL natively. The page calls in on a background
 * thread, so every player call is posted to the main thread.
 */
class NativeRadioPlayer(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private var player: ExoPlayer? = null
    private var pausedByFocus = false

    @JavascriptInterface
    fun play(url: String) {
        main.post {
            release()
            player = ExoPlayer.Builder(context).build().also { created ->
                created.addListener(object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        Diagnostics.log(context, "Error ExoPlayer de radio ${error.errorCode}: ${error.message}")
                    }
                })
                created.setMediaItem(MediaItem.fromUri(url))
                created.prepare()
                created.play()
            }
            Diagnostics.log(context, "Radio nativa: $url")
        }
    }

    @JavascriptInterface
    fun stop() {
        main.post { release() }
    }

    fun pauseForFocus() {
        main.post {
            // A stream may still be buffering, so a requested play counts as playing.
            if (player?.playWhenReady == true) {
                pausedByFocus = true
                player?.pause()
            }
        }
    }

    fun resumeForFocus() {
        main.post {
            if (pausedByFocus) {
                pausedByFocus = false
                player?.play()
            }
        }
    }

    fun destroy() {
        main.post { release() }
    }

    private fun release() {
        pausedByFocus = false
        player?.release()
        player = null
    }
}
