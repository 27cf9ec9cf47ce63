package ng.com.gwabs.merchant.output

import androidx.core.content.FileProvider

/** Dedicated [FileProvider] subclass for receipt files. */
class ReceiptFileProvider : FileProvider()
