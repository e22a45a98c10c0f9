// Plain stand-in for the host platform's classes of this package.
package com.intellij.openapi.application.ex

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.WriteActionListener
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class ApplicationEx {
  private val listeners = CopyOnWriteArrayList<WriteActionListener>()

  /** The listener is removed when parent is disposed. */
  fun addWriteActionListener(listener: WriteActionListener, parent: Disposable) {
    listeners += listener
    Disposer.register(parent) { listeners -= listener }
  }

  /**
   * Takes no write lock here, unlike the platform.
   */
  fun <T> runWriteAction(action: () -> T): T {
    listeners.forEach { it.beforeWriteActionStart(action.javaClass) }
    return action()
  }
}

object ApplicationManagerEx {
  private val application = ApplicationEx()

  fun getApplicationEx() = application
}
