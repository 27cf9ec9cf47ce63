/*
 * Wraps a fixed byte array as an OkHttp JSON request body that reports its exact length.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class SingleAttemptRequestBody(
    private val body: ByteArray,
) : RequestBody() {
    override fun contentType(): MediaType? = HttpGatewayClient.JSON

    override fun contentLength(): Long = body.size.toLong()

    /**
     * Being one-shot tells OkHttp not to transmit this body a second time.
     */
    override fun isOneShot(): Boolean = true

    override fun writeTo(sink: BufferedSink) {
        sink.write(body)
    }
}
