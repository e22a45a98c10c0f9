// Plain stand-in for the host platform's classes of this package.
package com.intellij.util.concurrency.annotations

annotation class RequiresReadLock
