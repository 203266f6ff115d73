package com.draralor.player

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

// No retry on 401/403/451/509, nor on 404/410 from the second error on; everything else as the default policy.
internal class Refusals : DefaultLoadErrorHandlingPolicy() {
  /**
   * C.TIME_UNSET makes the error final. errorCount includes this error, so the first 404/410 is
   * retried and the second isn't.
   */
  override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
    val e = info.exception
    if (e is HttpDataSource.InvalidResponseCodeException && (e.responseCode==401 || e.responseCode==403 || e.responseCode==451 || e.responseCode==509 || ((e.responseCode==404 || e.responseCode==410) && info.errorCount>1))) return C.TIME_UNSET
    return super.getRetryDelayMsFor(info)
  }
}
