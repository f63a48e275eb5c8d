/*
 * Builds a Retrofit client for the FlapNetwork interface on first use, layered on the shared
 * OkHttp client, and wraps several of its calls in Rx pipelines. Every request passes first
 * through the header interceptor, which adds version, device, locale and screen parameters, and
 * then through IdentityInterceptor, which adds user and device identity. The base URL comes from a
 * preference and falls back to the default when it cannot be parsed. The public methods add
 * scheduling, result mapping, side effects such as saving board sections, and error handlers to
 * the raw observables.
 */
package flipboard.service

import android.graphics.BitmapFactory
import android.os.Build
import android.util.Pair
import android.widget.Toast
import flipboard.activities.IntentExtras
import flipboard.model.BoardsResponse
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.toolbox.RxHelper
import flipboard.toolbox.TextFormat
import flipboard.toolbox.UrlUtil
import flipboard.util.ImageToUpload
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import rx.Observable

/**
 * Builds the Flap network client with its common request parameters and wraps its calls.
 */
class FlipboardApi constructor() {
    /**
     * Rewrites each outgoing URL with the global parameters, then passes the rebuilt request down
     * the chain.
     */
    private val headerInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain) : okhttp3.Response {
            val original = chain.request()
            val originalHttpUrl = original.url()
            val urlBuilder = originalHttpUrl.newBuilder()
            // ver and device are appended unconditionally, while locale and lang are added only
            // when the call did not set them.
            urlBuilder.addQueryParameter("ver", version)
            urlBuilder.addQueryParameter("device", device)
            val locale = Locale.getDefault()
            val defaultLocale = locale.toString()
            // Parameters already set on the call take priority over these global ones
            if (originalHttpUrl.queryParameter("locale") == null) {
                urlBuilder.addQueryParameter("locale", defaultLocale)
            }
            if (originalHttpUrl.queryParameter("lang") == null) {
                urlBuilder.addQueryParameter("lang", FlipboardManager.instance.localeUtil.formatLocale(locale.language, defaultLocale))
            }
            var contentGuideLocale = FlipboardManager.instance.preferences().getString("content_guide_locale", defaultLocale)
            // The French content guide is requested under a separate beta locale; fetchStaticFile2
            // applies the same mapping.
            if (contentGuideLocale == "fr_FR") {
                contentGuideLocale = "fr_fr_beta"
            }
            urlBuilder.addQueryParameter("locale_cg", contentGuideLocale)
            // The screen size is sent with one decimal place, so 5.47 is sent as 5.5.
            urlBuilder.addQueryParameter("screensize", TextFormat.format("%.1f", FlipboardManager.instance.screenSize()))
            val url = urlBuilder.build()
            val requestBuilder = original.newBuilder().url(url)
            return chain.proceed(requestBuilder.build())
        }
    }

    private val identityInterceptor = IdentityInterceptor

    /**
     * This yields the app version, manufacturer, model and SDK level joined by dashes, for example
     * appVersion-Acme-X1-28.
     */
    val device by lazy { TextFormat.format("%s-%s-%s-%s", FlipboardManager.instance.appVersion(), Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT) }
    val version by lazy { val shortenedVersion = FlipboardManager.instance.versionName()
        // Only the text before the first space is kept: "4.2.1 beta" with build 1234 becomes
        // "4.2.1.1234". When there is no space, indexOf returns -1, and a leading space gives 0;
        // in both cases the whole name is used.
        shortenedVersion.indexOf(' ').let { index ->
            if (index > 0) {
                shortenedVersion.substring(0, index)
            } else {
                shortenedVersion
            }
        } + ".${FlipboardManager.instance.buildNumber()}" }
    private val model by lazy { ModelProvider.get() }

    // lazy so it's not created until first use
    val client: FlapNetwork by lazy {
        // newBuilder keeps the shared client's settings, and the interceptors added here apply
        // only to the client built from it.
        val builder = FlipboardManager.instance.networking().httpClient.newBuilder()
        // Add interceptors specific to flap network client and then build the ok http client
        with(builder.interceptors()) {
            add(headerInterceptor)
            // Interceptors run in the order they are added, so the identity parameters are
            // appended after the header parameters.
            add(identityInterceptor)
        }
        val okClient = builder.build()
        createRetrofitBuilder(okClient).build().create(FlapNetwork::class.java)
    }

    fun searchSections(searchQuery: String, searchType: String): Observable<SectionSearchResponse> {
        val locale = FlipboardManager.instance.preferredLocale
        // The flag is 1 only when the manager reports French and the preferred locale is exactly
        // fr_FR; otherwise it is 0.
        val isFrench = if (FlipboardManager.instance.isFrench && locale != null && locale == "fr_FR") 1 else 0
        return RxHelper.schedule(client.sectionSearchByType(searchQuery, searchType, isFrench))
                .map(SearchResultMapper)
                .flatMap(flipboard.toolbox.rx.ResultFilter())
                .doOnNext(SearchEmptyCheck)
    }

    fun uploadImage2(imageToUpload: ImageToUpload): Observable<String> {
        val observable = RxHelper.schedule(Observable.just(imageToUpload))
                .flatMap { unwrapped ->
                    val file = File(unwrapped.path)
                    val path = file.absolutePath
                    val options = BitmapFactory.Options()
                    // With inJustDecodeBounds set, decodeFile only fills in the image dimensions
                    // and does not allocate the pixels.
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(path, options)
                    val width = options.outWidth
                    val height = options.outHeight
                    val type = UrlUtil.mimeType(file)
                    // When UrlUtil cannot determine a type, the file is sent as image/jpeg.
                    val imageBody = RequestBody.create(MediaType.parse(type ?: "image/jpeg"), file)
                    client.uploadImage(width, height, unwrapped.name, imageBody)
                }
                .map(FlapObjectResult<String>::result)

        return observable
    }

    fun shortenSection2(activity: IntentExtras, sectionId: String, source: String?, referringService: String?, isContributing: Boolean): Observable<Pair<String, String>> {
        // The contributor invite marker is sent only when isContributing is set; otherwise the
        // parameter is null.
        return RxHelper.scheduleOnUi(
                RxHelper.schedule(client.shortenSection(sectionId, source, referringService, if (isContributing) "inviteToContribute" else null))
                        .map(ShortenResultMapper))
                .doOnError(ShortenResultHandler(activity))
                .compose(activity.lifecycleProvider().bindToLifecycle<Pair<String, String>>())
    }

    fun lengthenUrl(url: String): Observable<LengthenURLResponse> {
        // If no response arrives within 10 seconds, a TimeoutException is emitted, and it also
        // reaches LengthenErrorHandler because doOnError comes after the timeout.
        return RxHelper.schedule(client.lengthenURL(url))
                .timeout(10, TimeUnit.SECONDS)
                .doOnError(LengthenErrorHandler)
    }

    fun fetchStaticFile2(fileName: String, source: String?, referringService: String?): Observable<Response<ResponseBody>> {
        var locale: String? = null
        var language: String? = null
        // Only the content guide request sends the saved language and locale; every other file is
        // requested with both set to null.
        if (fileName == "contentGuide.json") {
            language = FlipboardManager.instance.preferences().getString("content_guide_language", null)
            locale = FlipboardManager.instance.preferences().getString("content_guide_locale", null)
        }
        if (locale != null) {
            if (locale == "fr_FR") {
                locale = "fr_fr_beta"
            }
        }
        // fetchStaticFile is called immediately, before subscription, because its result is passed
        // to Observable.just.
        return RxHelper.schedule(Observable.just(client.fetchStaticFile(fileName, source, referringService, language, locale)))
                .map(FetchStaticFileMapper)
                .doOnNext(FetchStaticFileHandler)
    }

    fun getBoardInfo(section: Section): Observable<BoardsResponse> {
        // BoardsResultHandler saves the sections for each emitted response before subscribers
        // receive it, and this call adds no RxHelper scheduling.
        return client.getBoardInfo(section.remoteId())
                .doOnNext(BoardsResultHandler)
    }

    companion object {
        private fun createRetrofitBuilder(client: OkHttpClient): Retrofit.Builder {
            val retrofit = Retrofit.Builder()
            retrofit.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            retrofit.client(client)
            var baseUrl = FlipboardManager.instance.preferences().getString("server_baseurl", "https://fbprod.flipboard.com")
            // An unparsable custom base URL is reported with a toast and replaced by the default.
            if (HttpUrl.parse(baseUrl) == null) {
                Toast.makeText(FlipboardManager.instance.context, "Your custom base url configuration is invalid", Toast.LENGTH_LONG).show()
                baseUrl = "https://fbprod.flipboard.com"
            }
            // Retrofit rejects a base URL without a trailing slash, so a value ending in api
            // becomes api/.
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/"
            }
            retrofit.baseUrl(baseUrl)

            retrofit.addConverterFactory(flipboard.json.FlapConverterFactory())

            return retrofit
        }
    }
}
