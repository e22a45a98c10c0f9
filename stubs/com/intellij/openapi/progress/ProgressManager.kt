// Plain stand-in for the host platform's classes of this package.
package com.intellij.openapi.progress

import com.intellij.openapi.application.currentActionJob
import kotlinx.coroutines.ensureActive

object ProgressManager {
  /** Throws CancellationException when the coroutine that runs the current read action is cancelled. */
  fun checkCanceled() {
    currentActionJob.get()?.ensureActive()
  }
}
