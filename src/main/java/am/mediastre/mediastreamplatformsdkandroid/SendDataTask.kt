/*
 * Posts one JSON batch of collector events as an application/json body to the collector's
 * TRACK_HOST path through ApiService. On an unsuccessful response or any thrown exception it hands
 * the same batch to collector.requeue.
 */
package am.mediastre.mediastreamplatformsdkandroid

import am.mediastre.mediastreamplatformsdkandroid.api.ApiService
import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class SendDataTask(private val data: JSONObject, private val collector: MediastreamPlayerCollector) {

    suspend fun run() {
        try {
            val jsonData = data.toString()
            Log.w(collector.TAG, "jsonData: $jsonData")
            
            var mediaType = "application/json".toMediaType()
            var body = jsonData.toRequestBody(mediaType)

            // The base URL comes from a newly built MediastreamPlayerConfig, not from the player's
            // own config, so it always follows that class's default environment.
            var microClient = ApiService(MediastreamPlayerConfig().environment.url)
            val event = collector.TRACK_HOST
            val response = microClient.setEvent(event, body)
            
            if (response.isSuccessful) {
                Log.w(collector.TAG, response.toString())
            } else {
                Log.e(collector.TAG, "API Error: ${response.errorBody()}")
                // On HTTP or network errors the batch goes back to the collector's queue.
                collector.requeue(data)
            }
        } catch (e: Exception) {
            Log.e(collector.TAG, "API Error: $e")
            collector.requeue(data)
        }
    }
}
