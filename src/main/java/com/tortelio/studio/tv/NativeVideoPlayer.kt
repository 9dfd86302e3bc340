/*
 * Plays video campaigns requested by a web page through a JavaScript bridge: each URL is
 * downloaded to a local cache on one worker thread, then played with ExoPlayer on a TextureView
 * inside the given layer. Every request, stop and destroy bumps a shared token. A download result
 * or fade-end action whose token no longer matches is dropped, so only the newest request changes
 * the screen. All view and player work is posted to the main thread. For a video wall, the texture
 * is sized to a canvas that spans every screen and is shifted so this screen shows only its own
 * tile.
 */
package com.tortelio.studio.tv

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import android.view.TextureView
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import okhttp3.Request

class NativeVideoPlayer(
    private val context: Context,
    private val layer: FrameLayout,
) {
    /**
     * Bridge methods are not called on the main thread, so every view and player change is posted
     * through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs downloads one at a time, so the sweep of .part files in localFile never
     * hits a download that is still running.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val client = OkHttpClient.Builder().retryOnConnectionFailure(true).build()

    private var player: ExoPlayer? = null
    private var view: TextureView? = null
    // Taken on the page's bridge thread and on the main thread, so updates must be atomic.
    private val requestToken = AtomicLong()
    /**
     * Set only when a focus pause actually stopped playback, so resumeForFocus restarts nothing
     * else. release clears it.
     */
    private var pausedByFocus = false

    @JavascriptInterface
    fun playCampaign(url: String, fit: String, muted: Boolean, continuous: Boolean, startSeconds: Double, displaySeconds: Double) {
        queueCampaign(url, fit, muted, continuous, startSeconds, displaySeconds, WallGeometry())
    }

    @JavascriptInterface
    fun playCampaignExtended(
        url: String,
        fit: String,
        muted: Boolean,
        continuous: Boolean,
        startSeconds: Double,
        displaySeconds: Double,
        rows: Double,
        columns: Double,
        row: Double,
        column: Double,
        separationPx: Double,
    ) {
        // Fractional or out-of-range values are clamped: rows 3.7 becomes 3, and 0 or a negative
        // becomes 1. The tile index is then kept within the clamped count.
        val rowCount = rows.toInt().coerceIn(1, 10)
        val columnCount = columns.toInt().coerceIn(1, 10)
        val geometry = WallGeometry(
            rows = rowCount,
            columns = columnCount,
            row = row.toInt().coerceIn(0, rowCount - 1),
            column = column.toInt().coerceIn(0, columnCount - 1),
            separationPx = separationPx.toInt().coerceIn(0, 500),
        )
        queueCampaign(url, fit, muted, continuous, startSeconds, displaySeconds, geometry)
    }

    private fun queueCampaign(url: String, fit: String, muted: Boolean, continuous: Boolean, startSeconds: Double, displaySeconds: Double, geometry: WallGeometry) {
        // The token is taken before the download starts, so any newer request or stop made while
        // the download runs makes this result stale.
        val token = requestToken.incrementAndGet()
        val requestedAt = SystemClock.elapsedRealtime()
        // The layer turns black at once, so the page is covered while the file downloads.
        main.post {
            layer.visibility = View.VISIBLE
            layer.setBackgroundColor(Color.BLACK)
        }

        worker.execute {
            runCatching { localFile(url) }
                .onSuccess { file ->
                    main.post {
                        if (token != requestToken.get()) return@post
                        // The download time is added to the start offset: a 4.2 s download with
                        // startSeconds 10 starts at 14.2 s, keeping the position in step with the
                        // schedule.
                        val elapsed = (SystemClock.elapsedRealtime() - requestedAt) / 1000.0
                        playFile(file, fit, muted, continuous, startSeconds + elapsed, displaySeconds, geometry)
                    }
                }
                .onFailure { error ->
                    Diagnostics.log(context, "Video nativo no disponible: ${error.message}")
                    main.post {
                        // A failed download hides the layer only if no newer request has taken
                        // over it.
                        if (token == requestToken.get()) layer.visibility = View.GONE
                    }
                }
        }
    }

    @JavascriptInterface
    fun stopCampaign() {
        // A stop fades out over a fixed 550 ms.
        main.post { fadeAndRelease(550) }
    }

    @JavascriptInterface
    fun fadeOutCampaign(durationMs: Int) {
        main.post { fadeAndRelease(durationMs) }
    }

    fun pauseForFocus() {
        main.post {
            if (player?.isPlaying == true) {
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
        // Bumping the token makes pending download results and fade-end actions do nothing.
        // shutdownNow also interrupts a running download.
        requestToken.incrementAndGet()
        worker.shutdownNow()
        main.post { release() }
    }

    private fun localFile(url: String): File {
        require(url.startsWith("https://") || url.startsWith("http://")) { "URL de video inválida" }
        val directory = File(context.cacheDir, "qmenu-video").also { it.mkdirs() }
        // Uri.lastPathSegment leaves out the query, so "clip.webm?x=1" gives "webm". With no dot
        // the default "mp4" is returned, and a result such as "b-c" fails the pattern and also
        // falls back to "mp4".
        val extension = Uri.parse(url)?.lastPathSegment?.substringAfterLast('.', "mp4")
            ?.takeIf { it.matches(Regex("[A-Za-z0-9]{2,5}")) }
            ?: "mp4"
        // The 64-character hex SHA-256 of the URL names the cache file, so the same URL always
        // maps to the same file.
        val key = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val file = File(directory, "$key.$extension")
        // A non-empty finished file counts as a cache hit, and no request is made.
        if (file.isFile && file.length() > 0) return file
        directory.listFiles()?.filter { it.name.endsWith(".part") }?.forEach { it.delete() }
        val partial = File(directory, "$key.$extension.part")
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) error("HTTP ${response.code}")
                val body = response.body ?: error("Respuesta vacía")
                val length = body.contentLength()
                // There must be room for the video plus 64 MiB. An unknown length (-1) skips this
                // check.
                if (length > 0 && StatFs(directory.absolutePath).availableBytes < length + 64L * 1024 * 1024) {
                    throw IOException("Espacio insuficiente para descargar el video")
                }
                partial.outputStream().use { output -> body.byteStream().use { it.copyTo(output) } }
                // The file is rejected when it is empty or when a known Content-Length does not
                // match the bytes written.
                if (partial.length() <= 0 || (length > 0 && partial.length() != length)) {
                    throw IOException("Descarga de video incompleta")
                }
            }
        } catch (throwable: Throwable) {
            // The partial file is removed before the error is rethrown, so a truncated download is
            // never renamed into a cache hit.
            partial.delete()
            throw throwable
        }
        // If the rename fails, the file is copied instead and the partial is deleted.
        if (!partial.renameTo(file)) {
            partial.copyTo(file, overwrite = true)
            partial.delete()
        }
        // Besides the current file, only the five most recently modified finished files are kept,
        // so the cache holds at most six videos.
        directory.listFiles()?.filter { it.isFile && it != file && !it.name.endsWith(".part") }?.sortedByDescending { it.lastModified() }?.drop(5)?.forEach { it.delete() }
        return file
    }

    private fun playFile(file: File, fit: String, muted: Boolean, continuous: Boolean, startSeconds: Double, displaySeconds: Double, geometry: WallGeometry) {
        // Any earlier player and view are released before the new texture is added.
        release()
        val texture = TextureView(context).also {
            it.alpha = 1f
            view = it
            layer.alpha = 1f
            layer.removeAllViews()
            layer.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            layer.visibility = View.VISIBLE
            layer.clipChildren = true
            layer.clipToPadding = true
        }
        // STATE_READY is reported again after seeks and rebuffering. This flag applies repeat mode
        // and the start seek only the first time.
        var started = false
        lateinit var exo: ExoPlayer
        exo = ExoPlayer.Builder(context).build().also { created ->
            player = created
            created.setVideoTextureView(texture)
            created.volume = if (muted) 0f else 1f
            created.addListener(object : Player.Listener {
                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    applyGeometry(texture, videoSize.width, videoSize.height, fit, geometry)
                }

                override fun onPlaybackStateChanged(state: Int) {
                    if (state != Player.STATE_READY || started) return
                    started = true
                    // An unknown duration is negative, so it is floored at 1 ms. This keeps the
                    // modulo below from running on zero or a negative value.
                    val durationMs = maxOf(1L, exo.duration)
                    // The video loops when continuous is set or when the display slot is more than
                    // 0.5 s longer than the clip. With a 10 000 ms clip, 12 s loops (12 000 > 10
                    // 500), while 10.3 s plays once.
                    exo.repeatMode = if (continuous || (displaySeconds > 0 && displaySeconds * 1000 > durationMs + 500L)) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                    // The start offset wraps around the clip: 25 s into a 10 s clip seeks to 5 000
                    // ms.
                    if (startSeconds > 0) exo.seekTo((startSeconds * 1000).toLong() % durationMs)
                    exo.play()
                }

                override fun onPlayerError(error: PlaybackException) {
                    Diagnostics.log(context, "Error ExoPlayer de campaña ${error.errorCode}: ${error.message}")
                    // An error from a player that has already been replaced does not tear down its
                    // successor.
                    if (player === exo) {
                        release()
                        layer.visibility = View.GONE
                    }
                }
            })
            created.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
            created.prepare()
        }
        texture.requestFocus()
    }

    private fun applyGeometry(texture: TextureView, videoWidth: Int, videoHeight: Int, fit: String, geometry: WallGeometry) {
        // The work is posted to the layer so that it reads measured sizes. An unmeasured layer
        // skips the geometry change.
        layer.post {
            val width = layer.width
            val height = layer.height
            if (width <= 0 || height <= 0) return@post
            val gap = geometry.separationPx
            // For 3 columns of 1920 px with a 20 px gap, the canvas is 5 800 px wide. Column 2
            // then gets a left margin of -2 × 1940 = -3 880, so only its third of the frame is
            // visible.
            val virtualWidth = width * geometry.columns + gap * (geometry.columns - 1)
            val virtualHeight = height * geometry.rows + gap * (geometry.rows - 1)
            texture.layoutParams = FrameLayout.LayoutParams(
                if (geometry.extended) virtualWidth else width,
                if (geometry.extended) virtualHeight else height,
            ).apply {
                leftMargin = if (geometry.extended) -geometry.column * (width + gap) else 0
                topMargin = if (geometry.extended) -geometry.row * (height + gap) else 0
            }
            // The fit is posted after the new layout params, so it measures the resized texture.
            texture.post { applyFit(texture, videoWidth, videoHeight, fit) }
            val position = if (geometry.extended) "extendida ${geometry.rows}x${geometry.columns} F${geometry.row + 1}C${geometry.column + 1}" else "individual"
            Diagnostics.log(context, "Campaña $position; lienzo ${virtualWidth}x${virtualHeight}; separación ${gap}px")
        }
    }

    private fun applyFit(texture: TextureView, videoWidth: Int, videoHeight: Int, fit: String) {
        if (videoWidth <= 0 || videoHeight <= 0) return
        texture.post {
            val viewWidth = texture.width.toFloat()
            val viewHeight = texture.height.toFloat()
            if (viewWidth <= 0f || viewHeight <= 0f) return@post
            val videoAspect = videoWidth.toFloat() / videoHeight.toFloat()
            val viewAspect = viewWidth / viewHeight
            texture.scaleX = 1f
            texture.scaleY = 1f
            // For "cover" with 16:9 video in a 4:3 view, scaleX becomes about 1.33, and
            // clipChildren crops the overflow. Any other fit value leaves both scales at 1, so the
            // video stretches to the view.
            when (fit) {
                "fill" -> {
                    // TextureView estira el vídeo al tamaño de la vista. Escalarlo sobre uno de
                    // sus ejes evita desbordar el área disponible y el recorte del contenedor.
                    texture.scaleX = if (videoAspect < viewAspect) videoAspect / viewAspect else 1f
                    texture.scaleY = if (videoAspect > viewAspect) viewAspect / videoAspect else 1f
                }
                "cover" -> if (videoAspect > viewAspect) texture.scaleX = videoAspect / viewAspect else texture.scaleY = viewAspect / videoAspect
            }
        }
    }

    private fun fadeAndRelease(durationMs: Int) {
        // Taking a new token here lets a request that arrives during the fade keep its player,
        // because the end action below then does nothing.
        val token = requestToken.incrementAndGet()
        // The fade lasts between 100 ms and 1.5 s whatever value the page passes.
        val duration = durationMs.coerceIn(100, 1_500).toLong()
        val target = view
        if (target == null) {
            release()
            layer.visibility = View.GONE
            return
        }
        target.animate().alpha(0f).setDuration(duration).withEndAction {
            if (token == requestToken.get()) {
                release()
                layer.visibility = View.GONE
                // The layer's alpha is reset so the next campaign starts fully visible.
                layer.alpha = 1f
            }
        }.start()
    }

    private fun release() {
        // Clearing the flag stops a later resumeForFocus from restarting a player that no longer
        // exists.
        pausedByFocus = false
        player?.release()
        player = null
        view = null
        layer.removeAllViews()
    }

    /**
     * The defaults describe a single screen with no gap. This is what playCampaign uses.
     */
    private data class WallGeometry(
        val rows: Int = 1,
        val columns: Int = 1,
        val row: Int = 0,
        val column: Int = 0,
        val separationPx: Int = 0,
    ) {
        /**
         * Any grid larger than 1 × 1 switches applyGeometry to the enlarged, offset canvas.
         */
        val extended: Boolean get() = rows > 1 || columns > 1
    }
}
