// Plain stand-in for the host platform's classes of this package.
package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Editor
import java.util.concurrent.ConcurrentHashMap

data class EditorVersion(val caretModelVersion: Int)

/** Whoever plays the client sets the version that the editor has reached. */
class EditorSynchronizer(@Volatile var caretModelVersion: Int) {
  fun getVersion() = EditorVersion(caretModelVersion)
}

object BackendEditorHost {
  val synchronizers = ConcurrentHashMap<Editor, EditorSynchronizer>()

  fun synchronizerForSession(editor: Editor): EditorSynchronizer? = synchronizers[editor]
}
