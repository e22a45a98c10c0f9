// Plain stand-in for the host platform's classes of this package: no injected languages.
package com.intellij.injected.editor

interface DocumentWindow
