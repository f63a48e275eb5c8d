/*
 * Reusable RxJava steps for server calls: mappers that unwrap or reshape replies, checks that
 * throw on empty or unsuccessful results, and handlers that show a toast or log errors. The file
 * also holds a feed-item validity test, a fire-and-forget ad metric GET and the app's one Gson
 * instance.
 */
package flipboard.service

import android.util.Pair
import android.widget.Toast
import flipboard.activities.IntentExtras
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.util.ErrorReporter
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Response
import rx.functions.Action1
import rx.functions.Func1

/** The search result, or null when the search failed. */
object SearchResultMapper : Func1<FlapObjectResult<SectionSearchResponse>, SectionSearchResponse?> {
    /**
     * Only the success flag is read; code and errormessage are ignored, and a successful reply
     * with no result also maps to null.
     */
    override fun call(result: FlapObjectResult<SectionSearchResponse>) = if (result.success) result.result else null
}

/** Fails the search when nothing was found. */
object SearchEmptyCheck : Action1<SectionSearchResponse> {
    override fun call(response: SectionSearchResponse) {
        // A null list counts as empty; thrown from an Rx action, the exception reaches subscribers
        // as onError.
        if (response.results.isNullOrEmpty()) {
            throw NoSuchElementException("No sections found")
        }
    }
}

/** Pair(short URL, long URL). */
object ShortenResultMapper : Func1<LengthenURLResponse, Pair<String, String>> {
    override fun call(response: LengthenURLResponse) = Pair(response.shortURL, response.longURL)
}

/** Tells the user on the activity that the link could not be made. */
class ShortenResultHandler(private val activity: IntentExtras) : Action1<Throwable> {
    override fun call(error: Throwable) {
        Toast.makeText(activity, "Could not create a link to share", Toast.LENGTH_SHORT).show()
    }
}

object LengthenErrorHandler : Action1<Throwable> {
    override fun call(error: Throwable) = ErrorReporter.report(error, "lengthen url failed")
}

object FetchStaticFileMapper : Func1<Call<ResponseBody>, Response<ResponseBody>> {
    /**
     * The call runs synchronously on the subscribing thread, and an I/O failure throws out of
     * call().
     */
    override fun call(call: Call<ResponseBody>): Response<ResponseBody> = call.execute()
}

/** Fails the fetch on an unsuccessful response. */
object FetchStaticFileHandler : Action1<Response<ResponseBody>> {
    override fun call(response: Response<ResponseBody>) {
        if (!response.isSuccessful) {
            // HttpException keeps the response, so callers can read code(), for example 404 for a
            // missing file.
            throw HttpException(response)
        }
    }
}

object FeedItemFilter {
    fun isValid(item: FeedItem) = !item.id.isNullOrEmpty() && !item.type.isNullOrEmpty()
}

object AdMetrics {
    /** Sends the metric hit: a GET of url through the shared client. */
    fun track(url: String?, ad: Any?, immediate: Boolean) {
        // A null url returns before any request is built; a malformed url makes the OkHttp builder
        // throw.
        val request = okhttp3.Request.Builder().url(url ?: return).build()
        FlipboardManager.instance.networking().httpClient.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) = ErrorReporter.report(e, "ad metric $url")

            // The response is closed unread to free its connection; only transport failures are
            // reported.
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) = response.close()
        })
    }
}

object ModelProvider {
    private val gson = com.google.gson.Gson()

    fun get() = gson
}
