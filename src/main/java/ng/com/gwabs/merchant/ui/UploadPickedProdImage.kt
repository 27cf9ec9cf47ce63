/*
 * Compresses a picked image and uploads it as JPEG on the IO dispatcher. Afterwards it clears the
 * uploading flag and either stores the returned URL in the form state or reports the error
 * message.
 */
package ng.com.gwabs.merchant.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantCommerceClient

internal suspend fun uploadPickedProdImage(
    context: Context,
    uri: Uri,
    baseUrl: String,
    token: String,
    uploadingProdImg: androidx.compose.runtime.MutableState<Boolean>,
    prodImageUrl: androidx.compose.runtime.MutableState<String>,
    onError: (String) -> Unit,
) {
    val res =
        withContext(Dispatchers.IO) {
            // A null result from compression becomes an Error with code 400, so it reaches the
            // same when branch as upload failures.
            val prepared =
                compressPickedImageForUpload(context, uri) ?: return@withContext CommerceApiResult.Error(
                    400,
                    "image_read_failed",
                    "Could not read selected image.",
                )
            MerchantCommerceClient.uploadCommerceMedia(
                baseUrl,
                token,
                prepared.first,
                "image/jpeg",
                prepared.second,
            )
        }
    // Cleared before branching on the result, so the flag resets on both success and error.
    uploadingProdImg.value = false
    when (res) {
        is CommerceApiResult.Ok -> prodImageUrl.value = res.data
        is CommerceApiResult.Error -> onError(res.message)
    }
}

/**
 * Decodes the picked image and re-encodes it as JPEG. Returns the upload file name and the JPEG
 * bytes, or null when the image cannot be opened or decoded.
 */
private fun compressPickedImageForUpload(context: Context, uri: Uri): Pair<String, ByteArray>? =
    runCatching {
        val bitmap =
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: return null
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
        "product_${System.currentTimeMillis()}.jpg" to out.toByteArray()
    }.getOrNull()
