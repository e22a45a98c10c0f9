// Plain stand-in for the host platform's classes of this package: no injections.
package com.intellij.psi.impl.source.tree.injected

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

object InjectedLanguageUtil {
  fun getEditorForInjectedLanguageNoCommit(editor: Editor, file: PsiFile, offset: Int): Editor = editor
}
