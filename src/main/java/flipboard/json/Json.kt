/*
 * Sections are written as JSON, and server responses are parsed, with the one Gson instance
 * ModelProvider holds, so both directions share its settings.
 */
package flipboard.json

import flipboard.model.SectionInfo
import flipboard.service.ModelProvider
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object SectionFormatter {
    fun describe(info: SectionInfo): String = ModelProvider.get().toJson(info)
}

/** Reads the server's JSON with the app's shared Gson. */
class FlapConverterFactory : Converter.Factory() {
    private val gson = GsonConverterFactory.create(ModelProvider.get())

    /**
     * Only response bodies are converted here; for request bodies Retrofit falls through to its
     * other converter factories.
     */
    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? =
        gson.responseBodyConverter(type, annotations, retrofit)
}
