// Plain stand-in for the host platform's classes of this package.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()
  private val disposed = HashSet<Disposable>()

  @Synchronized
  fun register(parent: Disposable, child: Disposable) {
    children.getOrPut(parent) { mutableListOf() } += child
  }

  /** Disposes the children first; a second call does nothing. */
  fun dispose(disposable: Disposable) {
    val toDispose = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }
    toDispose.forEach(::dispose)
    disposable.dispose()
  }
}

fun interface ThrowableComputable<T, E : Throwable> {
  fun compute(): T
}
