// Plain stand-in for the host platform's classes of this package.
package com.intellij.openapi.diagnostic

class Logger(private val name: String) {
  fun info(message: String) = System.err.println("INFO [$name] $message")

  fun error(message: String) = System.err.println("ERROR [$name] $message")

  companion object {
    fun getInstance(type: Class<*>) = Logger(type.simpleName)
  }
}
