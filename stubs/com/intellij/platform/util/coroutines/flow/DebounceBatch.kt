// Plain stand-in for the host platform's classes of this package.
package com.intellij.platform.util.coroutines.flow

import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/** A batch opens at its first item and is emitted duration later; what is left when the upstream ends is emitted at once. */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T : Any> Flow<T>.debounceBatch(duration: Duration): Flow<List<T>> = flow {
  coroutineScope {
    val items = produceIn(this)
    var batch = mutableListOf<T>()
    var deadline = TimeSource.Monotonic.markNow()
    var open = true
    while (open) {
      select {
        items.onReceiveCatching { result ->
          val item = result.getOrNull()
          if (item == null) {
            open = false
          }
          else {
            if (batch.isEmpty()) deadline = TimeSource.Monotonic.markNow() + duration
            batch += item
          }
        }
        if (batch.isNotEmpty()) {
          onTimeout(-deadline.elapsedNow()) {
            emit(batch)
            batch = mutableListOf()
          }
        }
      }
    }
    if (batch.isNotEmpty()) emit(batch)
  }
}
