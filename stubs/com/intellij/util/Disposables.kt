// Plain stand-in for the host platform's classes of this package.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

/** A disposable that is disposed when the scope's job completes. */
fun CoroutineScope.asDisposable(): Disposable {
  val disposable = object : Disposable {
    override fun dispose() {}
  }
  coroutineContext.job.invokeOnCompletion { Disposer.dispose(disposable) }
  return disposable
}
