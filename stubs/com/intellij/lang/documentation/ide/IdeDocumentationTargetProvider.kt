// Plain stand-in for the host platform's classes of this package.
package com.intellij.lang.documentation.ide

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.psi.PsiFile

/** The documentation of an element is its object, when that is a DocumentationTarget. */
class IdeDocumentationTargetProvider {
  fun documentationTargets(editor: Editor, file: PsiFile, element: LookupElement): List<DocumentationTarget> =
    listOfNotNull(element.`object` as? DocumentationTarget)

  companion object {
    fun getInstance(project: Project) = IdeDocumentationTargetProvider()
  }
}
