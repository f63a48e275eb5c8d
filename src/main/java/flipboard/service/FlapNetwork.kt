/*
 * Retrofit generates the implementation of this interface. Every call except fetchStaticFile
 * returns an RxJava Observable that sends its request on subscription. fetchStaticFile returns a
 * raw Call, which the caller must execute itself.
 */
package flipboard.service

import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.flapresponse.SectionSearchResponse
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable

/**
 * The Flap server's calls. A "{uid}" path segment is filled in by IdentityInterceptor.
 */
interface FlapNetwork {
    /**
     * The French flag is sent as an integer, and the tests expect 0 or 1.
     */
    @GET("v1/social/sectionSearch")
    fun sectionSearchByType(@Query("q") query: String, @Query("type") type: String, @Query("fr") isFrench: Int): Observable<FlapObjectResult<SectionSearchResponse>>

    /**
     * The image bytes go as the raw request body, with the size and name as query parameters.
     */
    @POST("v1/{uid}/uploadImage")
    fun uploadImage(@Query("width") width: Int, @Query("height") height: Int, @Query("name") name: String, @Body image: RequestBody): Observable<FlapObjectResult<String>>

    /**
     * Retrofit leaves a null source, referringService or action out of the query entirely.
     */
    @GET("v1/{uid}/shortenSection")
    fun shortenSection(@Query("sectionid") sectionId: String, @Query("source") source: String?, @Query("referringService") referringService: String?, @Query("action") action: String?): Observable<LengthenURLResponse>

    @GET("v1/lengthenURL")
    fun lengthenURL(@Query("url") url: String): Observable<LengthenURLResponse>

    /**
     * Retrofit URL-encodes fileName into the path segment, and drops null query values.
     */
    @GET("v1/static/{fileName}")
    fun fetchStaticFile(@Path("fileName") fileName: String, @Query("source") source: String?, @Query("referringService") referringService: String?, @Query("lang") language: String?, @Query("locale") locale: String?): Call<ResponseBody>

    @GET("v1/boards/info")
    fun getBoardInfo(@Query("sections") remoteId: String): Observable<BoardsResponse>

    @GET("v1/feed")
    fun feed(@Query("section") remoteId: String): Observable<FlapObjectResult<List<FeedItem>>>
}
