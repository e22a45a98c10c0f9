// Plain stand-in for the host platform's classes of this package: no locking.
package com.intellij.openapi.application

import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.project.Project
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job

private val edt = Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true } }.asCoroutineDispatcher()

val Dispatchers.EDT: CoroutineDispatcher get() = edt

/** The job of the coroutine whose action runs on this thread, for ProgressManager.checkCanceled. */
internal val currentActionJob = ThreadLocal<Job?>()

private suspend fun <T> runAction(block: () -> T): T {
  val previous = currentActionJob.get()
  currentActionJob.set(currentCoroutineContext().job)
  try {
    return block()
  }
  finally {
    currentActionJob.set(previous)
  }
}

object ReadConstraint {
  fun withDocumentsCommitted(project: Project) = this
}

interface WriteActionListener {
  fun beforeWriteActionStart(action: Class<*>) {}
}

class ReadAndWriteScope {
  fun <T> writeAction(action: () -> T): T = ApplicationManagerEx.getApplicationEx().runWriteAction(action)
}

suspend fun <T> readAction(action: () -> T): T = runAction(action)

/**
 * The constraints are ignored and the action runs at once, while the platform first waits until
 * they hold, such as documents being committed.
 */
suspend fun <T> constrainedReadAction(vararg constraints: ReadConstraint, action: () -> T): T = runAction(action)

suspend fun <T> writeIntentReadAction(action: () -> T): T = runAction(action)

suspend fun <T> readAndEdtWriteAction(action: ReadAndWriteScope.() -> T): T = runAction { ReadAndWriteScope().action() }
