package flipboard.toolbox

import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.URLConnection
import java.util.Locale
import okhttp3.HttpUrl
import rx.Observable
import rx.schedulers.Schedulers

object RxHelper {
    private val mainThread = Schedulers.from { Handler(Looper.getMainLooper()).post(it) }

    fun <T> schedule(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.io())

    fun <T> scheduleOnUi(observable: Observable<T>): Observable<T> = observable.observeOn(mainThread)
}

object TextFormat {
    /** Formats without the device locale, so numbers sent to the server keep a dot. */
    fun format(format: String, vararg args: Any?): String = String.format(Locale.ROOT, format, *args)
}

object UrlUtil {
    /** From the file name; null when unknown. */
    fun mimeType(file: File): String? = URLConnection.guessContentTypeFromName(file.name)

    fun getHost(url: String): String? = HttpUrl.parse(url)?.host()
}
