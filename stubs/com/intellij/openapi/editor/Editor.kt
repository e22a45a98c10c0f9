// Plain stand-in for the host platform's classes of this package.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.registerEditor

/** Text whose modification stamp grows on every change. */
open class Document(text: String) {
  @Volatile
  var text: String = text
    private set

  val textLength: Int get() = text.length

  @Volatile
  var modificationStamp: Long = 0
    private set

  /**
   * No write-action check here, unlike the platform.
   */
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    text = text.replaceRange(startOffset, endOffset, s)
    modificationStamp++
  }
}

class CaretModel {
  @Volatile
  var offset: Int = 0
    private set

  val primaryCaret: CaretModel get() = this

  fun moveToOffset(offset: Int) {
    this.offset = offset
  }
}

class Editor(val document: Document) {
  val caretModel = CaretModel()
  val editorId: EditorId = registerEditor(this)
}
