package ng.com.gwabs.merchant.data

/** Clock returning the current wall-clock time in milliseconds. */
private object CurrentTimeMillis : () -> Long by System::currentTimeMillis
