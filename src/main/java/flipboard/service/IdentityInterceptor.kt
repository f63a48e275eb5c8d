/*
 * Adds the job id, user id, udid and tuuid as query parameters to every request it intercepts. It
 * also replaces a literal {uid} path segment with the current user's id, then passes the rebuilt
 * request down the chain.
 */
package flipboard.service

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor to add extra identity parameters to an existing request.
 */
internal object IdentityInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain) : Response {
        val original = chain.request()
        val originalHttpUrl = original.url()
        val userStore = FlipboardManager.instance.userStore()
        val currentUserId = userStore.userId

        val urlBuilder = originalHttpUrl.newBuilder()
        urlBuilder.addQueryParameter("jobid", FlipboardManager.instance.networking().jobId())
        urlBuilder.addQueryParameter("userid", currentUserId)
        urlBuilder.addQueryParameter("udid", FlipboardManager.instance.udid)
        urlBuilder.addQueryParameter("tuuid", FlipboardManager.instance.tuuid)
        // Only a segment exactly equal to {uid} at index 1 or later is replaced. For example, the
        // segments [v1, users, {uid}] put the user id at index 2, while {uid} at index 0 is left
        // unchanged.
        if (originalHttpUrl.pathSegments().indexOf("{uid}") > 0) {
            urlBuilder.setPathSegment(originalHttpUrl.pathSegments().indexOf("{uid}"), currentUserId)
        }
        val url = urlBuilder.build()
        val requestBuilder = original.newBuilder().url(url)

        return chain.proceed(requestBuilder.build())
    }

}
