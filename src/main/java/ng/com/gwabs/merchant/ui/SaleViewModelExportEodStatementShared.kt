/*
 * Writes the statement bytes into a cache subfolder and wraps them in a chooser intent. Another
 * app receives the file through a FileProvider URI that carries temporary read permission.
 */
package ng.com.gwabs.merchant.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider

import java.io.File

fun SaleViewModel.exportEodStatementShared(context: Context, fileName: String, bytes: ByteArray): Intent {
    val sharedDir = File(context.cacheDir, "shared_receipts").apply { mkdirs() }
    val file = File(sharedDir, fileName).apply { writeBytes(bytes) }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.receipts", file)
    // Any name not ending in .csv, compared case-insensitively, is labelled as a PDF.
    val mime = if (fileName.endsWith(".csv", ignoreCase = true)) "text/csv" else "application/pdf"
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, "GWABS SoftPOS Daily EOD Settlement Statement")
        clipData = ClipData.newUri(context.contentResolver, fileName, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    return Intent.createChooser(intent, "Share $fileName").apply {
        // NEW_TASK lets the chooser start from a context that is not an activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
