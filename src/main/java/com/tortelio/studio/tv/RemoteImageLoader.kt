/*
 * Fetches an image with one shared OkHttp client, decodes it into a bitmap and shows it in an
 * ImageView. The bitmap is set on the view's own thread. Relative paths are resolved against the
 * session's server URL. The view's tag holds the URL of the latest request. A response that
 * arrives after the view was cleared or given another path is dropped, and its completion callback
 * is not called.
 */
package com.tortelio.studio.tv

import android.graphics.BitmapFactory
import android.widget.ImageView
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

object RemoteImageLoader {
    private val client = OkHttpClient()

    fun load(view: ImageView, path: String?, completed: (Boolean) -> Unit = {}) {
        val trimmedPath = path?.trim().orEmpty()
        // A blank or null path reports failure at once, with no request, and clears the tag so a
        // load still pending for this view is ignored.
        if (trimmedPath.isBlank()) {
            view.tag = null
            completed(false)
            return
        }
        val serverUrl = SessionManager(view.context).serverUrl
        // An http or https path is used as given. Otherwise leading slashes are stripped and the
        // rest is appended to serverUrl, so "/img/a.png" becomes serverUrl followed by
        // "img/a.png".
        val url = trimmedPath.takeIf { candidate ->
            candidate.startsWith("http://") || candidate.startsWith("https://")
        } ?: (serverUrl + trimmedPath.trimStart('/'))
        view.tag = url
        client.newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                view.post {
                    if (view.tag == url) {
                        completed(false)
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Decoding happens on OkHttp's background thread. A non-success status, a missing
                // body or a stream BitmapFactory can't decode yields null, which is reported as
                // failure.
                val bitmap = response.use {
                    if (!it.isSuccessful) null
                    else it.body?.byteStream()?.use(BitmapFactory::decodeStream)
                }
                view.post {
                    if (view.tag == url) {
                        if (bitmap != null) {
                            view.setImageBitmap(bitmap)
                        }
                        completed(bitmap != null)
                    }
                }
            }
        })
    }
}
