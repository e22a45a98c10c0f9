// Plain stand-in for the host platform's classes of this package.
package com.intellij.platform.backend.documentation

fun interface DocumentationTarget {
  fun computeDocumentationHint(): String?
}
