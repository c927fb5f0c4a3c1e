/*
 * Sends protobuf requests to the sync server over HttpURLConnection. Each public call builds its
 * request message; post writes it as the POST body and returns the raw reply, which the call
 * parses into its response type. Every call blocks on the network, so it must run off the main
 * thread, and any network or HTTP failure reaches the caller as an exception.
 */
package com.bookmark.app.repository

import com.bookmark.app.base.appContext
import com.google.protobuf.MessageLite
import com.ixlalio.flutterbookmarkplugin.utils.Preference
import com.ixlalio.store.R
import message.Batch
import message.Marker
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The server's client: each request is a protobuf message POSTed to a path under the server's
 * address, the "server_url" preference, else the server_url string resource.
 */
class SyncRepository {
    fun batchSubmit(items: List<Batch.BatchItem>): Batch.BatchSubmitResponse =
        Batch.BatchSubmitResponse.parseFrom(post("batch", Batch.BatchSubmitRequest.newBuilder().addAllItems(items).build()))

    fun syncMarkers(): Marker.MarkerSyncResponse =
        Marker.MarkerSyncResponse.parseFrom(post("markers/sync", Marker.MarkerSyncRequest.getDefaultInstance()))

    fun prefetch(url: String): Marker.MarkerPrefetchResponse =
        Marker.MarkerPrefetchResponse.parseFrom(post("markers/prefetch", Marker.MarkerPrefetchRequest.newBuilder().setUrl(url).build()))

    private fun post(path: String, request: MessageLite): ByteArray {
        // Read on every request, so a changed address applies to the next one.
        val server = Preference("server_url", appContext.getString(R.string.server_url)).get()
        // trimEnd keeps a single slash: a server of host/ and the path batch give host/batch.
        val connection = URL(server.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // 10 s to connect and 30 s between reads; past either, the request fails with a
            // SocketTimeoutException.
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Content-Type", "application/x-protobuf")
            // Closing the stream completes the body before the response code is read.
            connection.outputStream.use { request.writeTo(it) }
            // Any status but 200, even another 2xx, becomes an IOException naming the path.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("$path: HTTP ${connection.responseCode}")
            }
            return connection.inputStream.use { it.readBytes() }
        } finally {
            // Runs on success and on every failure.
            connection.disconnect()
        }
    }
}
