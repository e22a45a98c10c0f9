// Plain stand-in for the host platform's classes of this package.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

private val files = ConcurrentHashMap<Document, PsiFile>()

class FileViewProvider(val document: Document)

/** The file of a document; creating it registers it for the document. */
class PsiFile(val project: Project, val language: Language, document: Document) {
  val viewProvider = FileViewProvider(document)

  val isValid = true

  init {
    files[document] = this
  }
}

/** An identifier, from startOffset to endOffset. */
data class PsiReference(val startOffset: Int, val endOffset: Int)

class PsiDocumentManager {
  fun getPsiFile(document: Document): PsiFile? = files[document]

  /**
   * Always true here, unlike the platform.
   */
  fun isCommitted(document: Document) = true

  companion object {
    fun getInstance(project: Project) = PsiDocumentManager()
  }
}
