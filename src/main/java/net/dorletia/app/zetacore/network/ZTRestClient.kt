/*
 * Sends HTTPS requests and wraps each outcome in a ZTResult. execute first checks the URL and tags
 * the thread's traffic. It then opens a preconfigured connection with createConnection.
 * processRequest applies the method, headers and redirect flag, and writes a JSON body for POST.
 * handleServerStreamResponse reads the input or error stream and turns it into a success or a
 * ZTException error. Exceptions thrown along this path become Error results, and the finally block
 * disconnects any connection that was opened.
 */
package net.dorletia.app.zetacore.network

import android.net.TrafficStats
import android.webkit.URLUtil
import androidx.annotation.VisibleForTesting
import net.dorletia.app.zetacore.common.ZTResult
import net.dorletia.app.zetacore.constants.ZTLibErrorConstants
import java.io.BufferedOutputStream
import java.net.SocketException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object ZTRestClient : ZTNetworkClient {
    @VisibleForTesting
    internal fun createConnection(url: String) = (URL(url).openConnection() as HttpsURLConnection).apply {
        addRequestProperty("Content-Type", "application/json; charset=utf-8")
        addRequestProperty("Accept", "application/json")

        // Both values are in milliseconds, so connecting and reading may each take up to 10
        // seconds.
        connectTimeout = 10000
        readTimeout = 10000
        allowUserInteraction = false
        useCaches = true
        instanceFollowRedirects = false
    }

    /**
     * Reads from the input stream on a 2xx status and from the error stream otherwise. For
     * example, a 404 with the body {"e":1} gives a ZTResult.Error whose ZTException holds 404 and
     * that body.
     */
    private fun handleServerStreamResponse(connection: HttpsURLConnection, request: ZTRequest): ZTResult<ZTResponse> {
        val responseBody = if (connection.isSuccess) {
            StringBuilder().apply {
                connection.inputStream.bufferedReader().use { reader ->
                    if (connection.contentLength != 0) {
                        // Lines are joined without separators, so "a\nb" becomes "ab". An unknown
                        // length (-1) is still read; only a declared length of 0 skips reading.
                        while (true) append(reader.readLine() ?: break)
                    }
                }
            }.toString()
        } else processErrorBody(connection)

        return if (connection.isSuccess)
            ZTResult.success(
                ZTResponse(
                    request = request,
                    status = connection.responseCode,
                    response = responseBody
                )
            )
        else ZTResult.Error(
            ZTException(
                connection.responseCode,
                responseBody,
                request
            )
        )
    }

    private val HttpsURLConnection.isSuccess get() = (responseCode in 200 until 300)

    override suspend fun execute(request: ZTRequest): ZTResult<ZTResponse> {
        // Nullable so that either the try or the catch can assign it before the non-null assertion
        // below.
        var result: ZTResult<ZTResponse>? = null
        if (URLUtil.isValidUrl(request.url)) {

            with(request) {
                // Tags the socket traffic from this thread with ZTCLIENT_NETWORK_TAG so it can be
                // told apart in traffic statistics.
                TrafficStats.setThreadStatsTag(ZTCLIENT_NETWORK_TAG)
                var connection: HttpsURLConnection? = null
                try {
                    // Inside the try, so a URL that opens no HTTPS connection also becomes an Error.
                    connection = createConnection(url)
                    result = processRequest(this, connection)


                } catch (e: Exception) {
                    result = ZTResult.Error(
                        ZTException(
                            // -3: socket failure (no connection), -2: any other failure
                            if (e is SocketException) ZTLibErrorConstants.NETWORK_ERROR else ZTLibErrorConstants.GENERIC_ERROR,
                            e.message ?: "Something went wrong",
                            this
                        )
                    )
                } finally {
                    // Null when createConnection itself threw, in which case there is nothing to
                    // release.
                    connection?.disconnect()
                }
                // Not null here, because every path through the try or the catch assigns result.
                return result!!
            }
        } else {
            // Returned without tagging traffic or opening any connection.
            return ZTResult.Error(
                ZTException(
                    // -4: malformed url
                    ZTLibErrorConstants.URL_MALFUNCTION,
                    "Request failed, malformed url:${request.url}",
                    request
                )
            )
        }
    }

    /**
     * addRequestProperty appends rather than replaces, so a request header such as Accept gets a
     * second value next to the default.
     */
    private fun processRequest(request: ZTRequest, connection: HttpsURLConnection) = with(connection) {
        requestMethod = request.method.name
        with(request) {
            headers.forEach { (key, value) -> addRequestProperty(key, value) }
            // Replaces the false value set in createConnection with the request's own choice.
            instanceFollowRedirects = redirect
            when (method) {
                ZTHttpMethod.GET -> handleServerStreamResponse(connection, request)
                ZTHttpMethod.POST -> {
                    // Must be set before preparePostRequest asks for the output stream.
                    doOutput = true
                    if (body is ZTRequestBody.Json) preparePostRequest(body, connection)
                    // -1: body is not a JSON body
                    else throw ZTException(
                        -1,
                        "Request body not valid:$body",
                        request
                    )
                    handleServerStreamResponse(connection, request)
                }
            }
        }
    }

    /**
     * Passes jsonContent through JSONObject and writes its serialized text as UTF-8 bytes. Closing
     * the buffered stream with use also closes the connection's output stream.
     */
    private fun preparePostRequest(json: ZTRequestBody.Json, connection: HttpsURLConnection) {
        val paramsJson = JSONObject(json.jsonContent).toString().toByteArray(Charsets.UTF_8)
        BufferedOutputStream(connection.outputStream).use {
            with(it) {
                write(paramsJson)
                flush()
            }
        }
    }

    /**
     * Joins lines the same way as the success path. It returns an empty string when there is no
     * error stream or the declared length is 0.
     */
    private fun processErrorBody(connection: HttpsURLConnection): String {
        val builder = StringBuilder()
        // The error stream is null for a redirect or a status without a body.
        connection.errorStream?.bufferedReader()?.use { reader ->
            if (connection.contentLength != 0) {
                while (true) builder.append(reader.readLine() ?: break)
            }
        }
        return builder.toString()
    }
}
