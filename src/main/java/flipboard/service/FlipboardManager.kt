/*
 * One process-wide holder, published as instance on construction, gives other classes the
 * preferences, user store, OkHttp client, named schedulers and device facts. Tracking ids are made
 * on first read and kept in the default preferences, and the API client is built lazily on first
 * use.
 */
package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import rx.Observer
import rx.Scheduler
import rx.schedulers.Schedulers

/**
 * The app's one manager: its preferences, user, network client and device facts.
 */
class FlipboardManager(val context: Context) {

    class Networking {
        val httpClient = OkHttpClient()

        fun jobId(): String = UUID.randomUUID().toString()
    }

    object LocaleUtil {
        /** "en" and "en_US" give "en-US"; a locale without a country gives the language alone. */
        fun formatLocale(language: String, locale: String): String {
            // The country is the part after the first underscore. For example, language "fr" with
            // locale "fr_FR_beta" gives "fr-FR"; a locale with no underscore leaves country null.
            val country = locale.split('_').getOrNull(1)
            return if (country.isNullOrEmpty()) language else "$language-$country"
        }
    }

    class NamedSchedulers {
        private val schedulers = mutableMapOf<String, Scheduler>()

        /**
         * Synchronized, so two threads asking for the same new name share one scheduler; each name
         * gets its own single thread, so work under one name runs in order.
         */
        @Synchronized
        fun named(name: String): Scheduler =
            schedulers.getOrPut(name) { Schedulers.from(Executors.newSingleThreadExecutor()) }
    }

    private val user = User(this)
    private val networking = Networking()
    private val schedulers = NamedSchedulers()
    val localeUtil = LocaleUtil
    val flapClient by lazy { FlipboardApi() }
    val preferredLocale: String? get() = preferences().getString("content_guide_locale", null)
    val isFrench: Boolean get() = Locale.getDefault().language == "fr"
    val udid by lazy { storedId("udid") }
    val tuuid by lazy { storedId("tuuid") }

    init {
        // Set in init, so instance is readable once construction ends; reading it before any
        // manager exists throws UninitializedPropertyAccessException.
        instance = this
    }

    fun preferences(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun userStore() = user

    fun networking() = networking

    fun getSchedulers() = schedulers

    fun addSectionsObserver(observer: Observer<in Section>) {
        user.sectionChanges.subscribe(observer)
    }

    fun useStartPageIndex() = preferences().getBoolean("use_start_page_index", false)

    /** The screen's diagonal in inches. */
    fun screenSize(): Double {
        val metrics = context.resources.displayMetrics
        // Pixels divided by dots per inch give inches on each axis. For example, 1080 and 1920 px
        // at 420 dpi give about 2.57 and 4.57, a diagonal of about 5.2.
        return Math.hypot(metrics.widthPixels / metrics.xdpi.toDouble(), metrics.heightPixels / metrics.ydpi.toDouble())
    }

    /**
     * Seven inches or more counts as a tablet, so the 5.2-inch example gives "phone".
     */
    fun appVersion() = if (screenSize() >= 7) "tablet" else "phone"

    fun versionName(): String = packageInfo().versionName ?: ""

    fun buildNumber() = packageInfo().versionCode

    private fun packageInfo() = context.packageManager.getPackageInfo(context.packageName, 0)

    private fun storedId(key: String): String {
        val prefs = preferences()
        // The first read creates and stores a UUID, and later reads find it; the lazy udid and
        // tuuid hold one value per manager.
        return prefs.getString(key, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(key, it).apply() }
    }

    companion object {
        lateinit var instance: FlipboardManager
    }
}
