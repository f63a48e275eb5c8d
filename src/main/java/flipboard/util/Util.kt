/*
 * Shared helpers: tagged logging with locale-independent formatting, and an error reporter that
 * writes to the platform log. Also an image loader that downloads over the shared OkHttp client
 * and decodes downsampled, plus builders for widget preferences and item intents.
 */
package flipboard.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import flipboard.activities.LaunchActivity
import flipboard.service.FlipboardManager
import flipboard.toolbox.TextFormat
import flipboard.widget.FlipboardWidgetManager
import java.io.IOException
import rx.Observable

class Log(private val tag: String) {
    fun info(format: String, vararg args: Any?) {
        android.util.Log.i(tag, TextFormat.format(format, *args))
    }
}

object ErrorReporter {
    fun report(throwable: Throwable, description: String) {
        // The description becomes the log message, which the tests match exactly, for example
        // "lengthen url failed".
        android.util.Log.e("ErrorReporter", description, throwable)
    }
}

class ImageToUpload(val path: String, val name: String)

/** Downloads images with the shared client. */
class ImageLoader private constructor() {
    class Request(private val url: String) {
        fun asBitmap() = this

        /** Decodes the image at about the given size; fails when it cannot be had. */
        fun toObservable(width: Int, height: Int): Observable<Bitmap> = Observable.fromCallable {
            val call = FlipboardManager.instance.networking().httpClient.newCall(okhttp3.Request.Builder().url(url).build())
            // use closes the response even when the status check throws; any failure ends the
            // Observable with an IOException.
            val bytes = call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code()} for $url")
                response.body()!!.bytes()
            }
            val options = BitmapFactory.Options()
            // The first pass reads only the dimensions into outWidth and outHeight, without
            // allocating pixels.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            options.inJustDecodeBounds = false
            options.inSampleSize = 1
            // The sample size doubles while the halved image still covers the target. For example,
            // a 1600x1200 image for 300x200 stops at 4 (400x300), because 8 would give 200x150.
            while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2
            }
            // A null from the decoder, for bytes that are not an image, is turned into an
            // IOException.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: throw IOException("Cannot decode $url")
        }
    }

    fun load(url: String) = Request(url)

    companion object {
        private val loader = ImageLoader()

        fun with(context: Context) = loader
    }
}

object IntentFactory {
    fun setPreference(context: Context, value: Int, key: String) {
        // Writes to the widget preferences file, not the default preferences that FlipboardManager
        // reads.
        FlipboardWidgetManager.getPreferences(context).edit().putInt(key, value).apply()
    }

    /** The item's URI as data keeps its PendingIntent apart from the plain LaunchActivity one. */
    fun createItemIntent(context: Context, itemId: String?, sectionId: String, openComments: Boolean, autoPlay: Boolean, navFrom: String): Intent =
        LaunchActivity.createIntent(context).setData(Uri.fromParts("item", itemId ?: "", null))
            .putExtra("extra_item_id", itemId)
            .putExtra("extra_section_id", sectionId)
            .putExtra("extra_open_comments", openComments)
            .putExtra("extra_auto_play", autoPlay)
            .putExtra("extra_nav_from", navFrom)
}
