/*
 * Declares the HTTP endpoints the SDK calls through Retrofit and builds a client for them. Every
 * method takes its target through @Url, so an absolute URL replaces the base URL and a relative
 * one is resolved against it. All methods are suspend functions that return Response, so callers
 * must check the status code and body themselves, because HTTP error codes do not throw. The
 * companion's invoke wires Gson (lenient, with a custom ConfigMain deserializer) and OkHttp
 * (100-second timeouts) into a new Retrofit instance.
 */
package am.mediastre.mediastreamplatformsdkandroid.api

import am.mediastre.mediastreamplatformsdkandroid.model.auto.AutoAppConfigResponse
import am.mediastre.mediastreamplatformsdkandroid.model.auto.AutoAppUrlResponse
import am.mediastre.mediastreamplatformsdkandroid.model.auto.AutoMainData
import am.mediastre.mediastreamplatformsdkandroid.model.auto.AutoTabDetailsResponse
import am.mediastre.mediastreamplatformsdkandroid.model.auto.GetEpisodesResponse
import am.mediastre.mediastreamplatformsdkandroid.model.auto.GetShowResponse
import am.mediastre.mediastreamplatformsdkandroid.model.auto.PodCastTabDetailsResponse
import am.mediastre.mediastreamplatformsdkandroid.model.config.AndroidAutoData
import am.mediastre.mediastreamplatformsdkandroid.model.config.ConfigMain
import am.mediastre.mediastreamplatformsdkandroid.model.config.DaiConfigModel
import am.mediastre.mediastreamplatformsdkandroid.reelsv2.models.RelatedReelsResponse
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url
import java.util.concurrent.TimeUnit

interface ApiService {
    /**
     * The header map is sent as given, and the body is parsed through the ConfigMain deserializer
     * registered in invoke.
     */
    @GET
    suspend fun getMediaInfo(
        @Url url: String,
        @HeaderMap headers: Map<String, String>
    ): Response<ConfigMain>

    @POST
    suspend fun getDaiConfig(
        @Url url: String
    ): Response<DaiConfigModel>

    /**
     * Returns the raw body, which the caller should close to release the connection.
     */
    @POST
    suspend fun setEvent(
        @Url url: String,
        @Body requestBody: RequestBody
    ): Response<ResponseBody>

    /**
     * This and the next three POST methods share one shape, with a body and an x-client-id header,
     * and differ only in the model the JSON is mapped into.
     */
    @POST
    suspend fun getAutoDataLive(
        @Url url: String,
        @Body requestBody: RequestBody,
        @Header("x-client-id") clientId:String
    ): Response<AutoTabDetailsResponse>

    @POST
    suspend fun getAutoDataPodcast(
        @Url url: String,
        @Body requestBody: RequestBody,
        @Header("x-client-id") clientId:String
    ): Response<PodCastTabDetailsResponse>

    @POST
    suspend fun getAutoDataPodcastShow(
        @Url url: String,
        @Body requestBody: RequestBody,
        @Header("x-client-id") clientId:String
    ): Response<GetShowResponse>

    @POST
    suspend fun getAutoDataEpisodes(
        @Url url: String,
        @Body requestBody: RequestBody,
        @Header("x-client-id") xClientId:String
    ): Response<GetEpisodesResponse>

    /**
     * Returns the unparsed body, leaving its format to the caller.
     */
    @GET
    suspend fun retrieveCurrentSong(
        @Url url: String
    ): Response<ResponseBody>


    @GET
    suspend fun getMetaData(
        @Url url: String
    ): Response<ResponseBody>

    @GET
    suspend fun getAppUrl(@Url url: String): Response<AutoAppUrlResponse>

    @GET
    suspend fun getAutoTabs(
        @Url url: String
    ):Response<AutoMainData>

    @GET
    suspend fun getAutoConfig(@Url url: String):Response<AutoAppConfigResponse>

    @GET
    suspend fun getAutoItems(@Url url: String):Response<AndroidAutoData>

    @GET
    suspend fun getRelatedReels(@Url url: String): Response<RelatedReelsResponse>

    /**
     * The operator lets callers write ApiService(baseUrl) as if calling a constructor.
     */
    companion object {
        operator fun invoke(baseUrl: String): ApiService {
            val logging = HttpLoggingInterceptor().apply {
                // Nothing is logged: URLs, headers and bodies may carry tokens and client ids.
                level = HttpLoggingInterceptor.Level.NONE
            }

            // setLenient makes Gson accept malformed JSON such as unquoted names, and the
            // registered adapter is used wherever a ConfigMain is decoded.
            val customGson = GsonBuilder()
                .registerTypeAdapter(ConfigMain::class.java, ConfigMain.SrcDeserializer())
                .setLenient()
                .create()

            // Only connect and read timeouts are raised to 100 s; OkHttp's default write timeout
            // still applies.
            val client = OkHttpClient.Builder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .build()

            // Retrofit throws IllegalArgumentException here if a base URL with path segments does
            // not end in "/".
            val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(customGson))
                .client(client)
                .baseUrl(baseUrl)
                .build()

            // Each invoke builds a separate OkHttp client with its own connection pool.
            return retrofit.create(ApiService::class.java)
        }
    }
}
