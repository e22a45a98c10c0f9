// Plain stand-in for the host platform's classes of this package.
package com.intellij.codeInsight

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiReference

object TargetElementUtil {
  /** The identifier that contains or touches offset, or null when there is none. */
  fun findReference(editor: Editor, offset: Int): PsiReference? {
    // Scans characters; the platform asks the file's PSI for a reference.
    val text = editor.document.text
    var start = offset
    while (start > 0 && text[start - 1].isJavaIdentifierPart()) start--
    var end = offset
    while (end < text.length && text[end].isJavaIdentifierPart()) end++
    return if (start == end) null else PsiReference(start, end)
  }
}
