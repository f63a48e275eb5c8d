/*
 * Robolectric tests that drive each wrapper of the API client against the server FlapTest
 * provides. Each test checks both the value returned and what reached the server, reading recorded
 * request lines through lastRequest and log entries through logged.
 */
package flipboard

import android.os.Looper
import android.util.Pair
import flipboard.activities.LaunchActivity
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.service.LikeCallback
import flipboard.service.ModelProvider
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.util.ImageToUpload
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class FlapApiTest : FlapTest() {
    private val api get() = manager.flapClient

    /**
     * Takes the newest recorded request whose line starts with path; last throws if none matched,
     * which fails the test.
     */
    private fun lastRequest(path: String) = server.requests.last { it.startsWith(path) }

    @Test
    fun uploadSendsImageSizeAndCommonParametersAndServesImageBack() {
        // toBlocking().single() waits for exactly one emission and rethrows any error, so a failed
        // upload fails the test.
        val url = api.uploadImage2(ImageToUpload("stubs/images/cover.png", "cover.png")).toBlocking().single()

        val request = lastRequest("/v1/42/uploadImage")
        // Prefix checks such as device=phone-, screensize= and jobid= leave the tail unchecked,
        // since those values vary.
        for (parameter in listOf("width=64", "height=48", "name=cover.png", "ver=4.2.1234", "device=phone-", "locale=en_US",
                "lang=en-US", "locale_cg=en_US", "screensize=", "jobid=", "userid=42", "udid=" + manager.udid, "tuuid=" + manager.tuuid)) {
            assertTrue("$parameter in $request", request.contains(parameter))
        }
        // Fetches the returned URL over the same client and compares bytes, showing that the
        // upload came back unchanged.
        val served = manager.networking().httpClient.newCall(Request.Builder().url(url).build()).execute().body()!!.bytes()
        assertTrue(File("stubs/images/cover.png").readBytes().contentEquals(served))
    }

    @Test
    fun invalidBaseUrlShowsToastAndFallsBackToDefault() {
        manager.preferences().edit().putString("server_baseurl", "not a url").commit()

        val call = api.client.fetchStaticFile("config.json", null, null, null, null)

        // The bad setting must not break requests: the URL falls back to the default host while a
        // toast reports the invalid value.
        assertTrue(call.request().url().host().startsWith("fbprod."))
        assertEquals("Your custom base url configuration is invalid", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun searchFindsSectionsOfTypeAndSendsFrenchFlag() {
        val found = api.searchSections("TECH", "topic").toBlocking().single()
        assertEquals(listOf("Technology"), found.results.map { it.getTitle() })
        assertTrue(lastRequest("/v1/social/sectionSearch").contains("fr=0"))

        // Locale.setDefault changes isFrench, which reads the default locale; the finally block
        // restores it so later tests run in English.
        val defaultLocale = Locale.getDefault()
        Locale.setDefault(Locale.FRANCE)
        try {
            manager.preferences().edit().putString("content_guide_locale", "fr_FR").commit()
            api.searchSections("week", "magazine").toBlocking().single()
            assertTrue(lastRequest("/v1/social/sectionSearch").contains("fr=1"))
        } finally {
            Locale.setDefault(defaultLocale)
        }

        try {
            // An empty result must surface from the blocking call as NoSuchElementException.
            api.searchSections("gardening", "topic").toBlocking().single()
            fail("an empty search must fail")
        } catch (expected: NoSuchElementException) {
        }
    }

    @Test
    fun shortenGivesBothUrlsOnMainThreadOrToastsOnError() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        var result: Pair<String, String>? = null
        // The subscriber asserts it runs on the main looper's thread; delivery is asynchronous, so
        // until polls for the result.
        api.shortenSection2(activity, "sections/science", "share", null, true).subscribe {
            assertSame(Looper.getMainLooper().thread, Thread.currentThread())
            result = it
        }
        until { result != null }
        assertEquals(server.baseUrl + "/section/sections/science?action=inviteToContribute", result!!.second)
        assertTrue(result!!.first.startsWith(server.baseUrl + "/s/"))

        // An unknown section makes the call fail; the empty handlers keep RxJava from raising
        // OnErrorNotImplementedException while the toast is awaited.
        api.shortenSection2(activity, "sections/unknown", null, null, false).subscribe({}, {})
        until { ShadowToast.getTextOfLatestToast() == "Could not create a link to share" }
    }

    @Test
    fun lengthenResolvesShortUrlAndReportsUnknownOne() {
        val shortened = api.client.shortenSection("sections/technology", null, null, null).toBlocking().single()

        assertEquals(shortened.longURL, api.lengthenUrl(shortened.shortURL).toBlocking().single().longURL)
        try {
            // An id the server never issued answers with an error status, which surfaces as
            // HttpException, and is the only entry reported.
            api.lengthenUrl(server.baseUrl + "/s/999").toBlocking().single()
            fail("an unknown short URL must fail")
        } catch (expected: HttpException) {
        }
        assertEquals(listOf("lengthen url failed"), logged("ErrorReporter"))
    }

    @Test
    fun staticFileIsServedByNameAndContentGuideByStoredLocale() {
        assertEquals("{\"refreshMinutes\": 30}", api.fetchStaticFile2("config.json", null, null).toBlocking().single().body()!!.string())

        manager.preferences().edit().putString("content_guide_locale", "fr_FR").putString("content_guide_language", "fr").commit()
        val guide = api.fetchStaticFile2("contentGuide.json", "home", null).toBlocking().single().body()!!.string()
        assertTrue(guide, guide.contains("Technologie"))
        val request = lastRequest("/v1/static/contentGuide.json")
        // With fr_FR stored, the request sends locale=fr_fr_beta; the trailing & pins where each
        // value ends.
        assertTrue(request, request.contains("locale=fr_fr_beta&") && request.contains("lang=fr&") && request.contains("locale_cg=fr_fr_beta"))
        // locale appears exactly once, so the guide locale is not sent next to a second locale
        // value.
        assertEquals(1, Regex("[?&]locale=").findAll(request).count())

        try {
            api.fetchStaticFile2("missing.json", null, null).toBlocking().single()
            fail("a missing file must fail")
        } catch (expected: HttpException) {
            assertEquals(404, expected.code())
        }
    }

    @Test
    fun boardInfoUpdatesUserSections() {
        // Both sections start with a stale root topic, so the test can see which ones the reply
        // changes.
        val technology = Section("sections/technology", "topic", "Technology", "news", null, false)
        technology.meta().rootTopic = "topic/old"
        technology.save()
        val science = Section("sections/science", "topic", "Science", "news", null, false)
        science.meta().rootTopic = "topic/old"
        science.save()

        // The request names only technology, yet the reply also covers science and a new board,
        // gadgets, which is appended last.
        api.getBoardInfo(technology).toBlocking().single()

        val user = manager.userStore()
        assertEquals(listOf("sections/technology", "sections/science", "sections/gadgets"), user.sections.map { it.remoteId() })
        assertEquals("topic/tech", technology.meta().rootTopic)
        assertNull(science.meta().rootTopic)
        val gadgets = user.findSection("sections/gadgets")!!
        assertEquals(Section.TYPE_BOARD, gadgets.type)
        assertEquals("Gadgets", gadgets.info.getTitle())
        assertEquals("topic/gadgets", gadgets.meta().rootTopic)
        // One entry of the reply lacks a remote id; it is reported instead of failing the whole
        // update.
        assertTrue(logged("ErrorReporter").single().contains("No remote id"))
    }

    @Test
    fun refreshEndsEvenWhenItFailsAndLoadObservableWaitsForItems() {
        val unknown = Section("sections/unknown", "topic", null, null, null, false)
        // Both futures subscribe before the refresh starts, so neither can miss FetchEnd.
        val ended = unknown.itemEventBus.events().filter { it is Section.SectionEvent.FetchEnd }.first().toBlocking().toFuture()
        val loaded = unknown.loadObservable().toBlocking().toFuture()
        // The unknown section's fetch fails, yet FetchEnd still fires and loadObservable emits
        // with no items.
        SectionRefresher.refresh(unknown, false)
        ended.get(5, TimeUnit.SECONDS)
        assertSame(unknown, loaded.get(5, TimeUnit.SECONDS))
        assertEquals(listOf("refresh of section sections/unknown"), logged("ErrorReporter"))

        val technology = Section("sections/technology", "topic", "Technology", "news", null, false)
        // Subscribing after the refresh has started still works: a running fetch is awaited
        // through FetchEnd, and a finished one is seen through items.
        SectionRefresher.refresh(technology, false)
        assertEquals(10, technology.loadObservable().toBlocking().single().items.size)
        assertSame(technology, technology.loadObservable().toBlocking().single())
    }

    @Test
    fun likeSubmitsUsageHitsAdMetricAndSetsLiked() {
        val section = Section("sections/technology", "topic", "Technology", "news", null, false)
        val item: FeedItem = api.client.feed(section.remoteId()).toBlocking().single().result.first { it.id == "chips" }
        val success = result("{\"success\": true, \"code\": 200}")
        val dispatcher = manager.networking().httpClient.dispatcher()

        // An unlike sends no ad metric, so the client has no running or queued calls right after
        // it.
        LikeCallback(false, section, item, item, "widget").call(success)
        assertEquals(0, dispatcher.runningCallsCount() + dispatcher.queuedCallsCount())
        assertTrue(server.requests.none { it.startsWith("/metrics/") })
        LikeCallback(true, section, item, item, "widget").call(success)

        // The like enqueues the metric GET asynchronously, so the test polls until the server has
        // seen it.
        until { server.requests.any { it.startsWith("/metrics/like/chips") } }
        assertTrue(manager.userStore().isLiked)
        // Usage entries are logged in order: the unlike first, then the like, with its keys in
        // insertion order and nav_from last.
        assertEquals("item unlike", logged("usage")[0].substringBefore(" {"))
        assertTrue(logged("usage")[1], logged("usage")[1].startsWith("item like {section_id=sections/technology, item_id=chips, service=null, nav_from=widget}"))

        // A reply fails when success is false, or when code is not 200 even with success true;
        // both throw an IOException carrying the server's errormessage.
        for (failed in listOf("{\"success\": false, \"code\": 200, \"errormessage\": \"Item gone\"}", "{\"success\": true, \"code\": 403, \"errormessage\": \"Not yours\"}")) {
            try {
                LikeCallback(true, section, item, item, "widget").call(result(failed))
                fail("a failed like must throw")
            } catch (expected: IOException) {
                assertEquals(ModelProvider.get().fromJson(failed, FlapObjectResult::class.java).errormessage, expected.message)
            }
        }
    }

    private fun result(json: String) = ModelProvider.get().fromJson(json, FlapObjectResult::class.java)
}
