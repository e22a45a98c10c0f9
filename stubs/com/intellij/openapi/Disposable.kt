// Plain stand-in for the host platform's classes of this package.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
