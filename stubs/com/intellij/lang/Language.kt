// Plain stand-in for the host platform's classes of this package.
package com.intellij.lang

class Language(val id: String)
