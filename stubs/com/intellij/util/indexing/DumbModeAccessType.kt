// Plain stand-in for the host platform's classes of this package: there is no dumb mode.
package com.intellij.util.indexing

import com.intellij.openapi.util.ThrowableComputable

enum class DumbModeAccessType {
  RELIABLE_DATA_ONLY;

  fun ignoreDumbMode(runnable: () -> Unit) = runnable()

  fun <T, E : Throwable> ignoreDumbMode(computable: ThrowableComputable<T, E>): T = computable.compute()
}
