// Plain stand-in for the host platform's classes of this package.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.TargetElementUtil
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.Language
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiReference
import com.intellij.psi.util.PsiUtilBase
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

enum class CompletionType { BASIC }

interface CompletionProcess

interface CompletionProcessEx : CompletionProcess

/** The initial offsets do not count as modified. */
class OffsetMap(initial: Map<String, Int>) : Disposable {
  /**
   * Offsets here are plain numbers that stay put when the document changes, unlike the platform's
   * OffsetMap, which tracks them with range markers.
   */
  private val offsets = ConcurrentHashMap(initial)
  private val modified = ConcurrentHashMap.newKeySet<String>()

  fun getOffset(key: String) = offsets[key] ?: -1

  fun addOffset(key: String, offset: Int) {
    offsets[key] = offset
    modified += key
  }

  fun wasModified(key: String) = key in modified

  override fun dispose() = offsets.clear()
}

class OffsetsInFile(val file: PsiFile, val offsets: OffsetMap) {
  fun toTopLevelFile() = this
}

class CompletionInitializationContext(val editor: Editor, val file: PsiFile, caret: CaretModel) {
  val offsetMap = OffsetMap(listOf(START_OFFSET, SELECTION_END_OFFSET, IDENTIFIER_END_OFFSET).associateWith { caret.offset })
  val hostOffsets get() = OffsetsInFile(file, offsetMap)
  val selectionEndOffset get() = offsetMap.getOffset(SELECTION_END_OFFSET)
  var replacementOffset
    get() = offsetMap.getOffset(IDENTIFIER_END_OFFSET)
    set(value) = offsetMap.addOffset(IDENTIFIER_END_OFFSET, value)

  fun getPositionLanguage() = file.language

  companion object {
    const val START_OFFSET = "START"
    const val SELECTION_END_OFFSET = "SELECTION_END"
    const val IDENTIFIER_END_OFFSET = "IDENTIFIER_END"
  }
}

class CompletionParameters(val editor: Editor, val originalFile: PsiFile, val offset: Int, val process: CompletionProcess)

/** There is no file copy: the offsets stay those of the context. */
class DummyIdentifierInsertion(private val context: CompletionInitializationContext) {
  fun ensureUpdatedAndGetNewOffsets() = context.hostOffsets
}

object CompletionInitializationUtil {
  fun createCompletionInitializationContext(project: Project, editor: Editor, caret: CaretModel, invocationCount: Int, type: CompletionType) =
    CompletionInitializationContext(editor, PsiUtilBase.getPsiFileInEditor(editor, project)!!, caret)

  fun insertDummyIdentifier(context: CompletionInitializationContext, process: CompletionProcessEx?) = DummyIdentifierInsertion(context)

  fun toInjectedIfAny(file: PsiFile, offsets: OffsetsInFile) = offsets

  fun createCompletionParameters(context: CompletionInitializationContext, process: CompletionProcess, offsets: OffsetsInFile) =
    CompletionParameters(context.editor, context.file, offsets.offsets.getOffset(CompletionInitializationContext.START_OFFSET), process)
}

object CompletionProgressIndicator {
  fun findReplacementOffset(selectionEndOffset: Int, reference: PsiReference) = reference.endOffset
}

object CompletionPhase {
  object CommittingDocuments {
    fun shouldSkipAutoPopup(editor: Editor, file: PsiFile): Boolean {
      val offset = editor.caretModel.offset
      return offset == 0 || !editor.document.text[offset - 1].isJavaIdentifierPart()
    }
  }
}

class PrefixMatcher(val prefix: String) {
  fun prefixMatches(name: String) = name.contains(prefix, ignoreCase = true)

  fun isStartMatch(name: String) = name.startsWith(prefix, ignoreCase = true)
}

class CompletionResult(val lookupElement: LookupElement, val prefixMatcher: PrefixMatcher) {
  val isStartMatch get() = prefixMatcher.isStartMatch(lookupElement.lookupString)
}

class CompletionResultSet(private val prefixMatcher: PrefixMatcher, private val consumer: (CompletionResult) -> Unit) {
  fun addElement(element: LookupElement) {
    if (prefixMatcher.prefixMatches(element.lookupString)) consumer(CompletionResult(element, prefixMatcher))
  }
}

open class CompletionContributor {
  open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {}

  open fun advertise(parameters: CompletionParameters): String? = null

  open fun duringCompletion(context: CompletionInitializationContext) {}

  companion object {
    private val contributors = ConcurrentHashMap<Language, MutableList<CompletionContributor>>()

    fun register(language: Language, contributor: CompletionContributor) {
      contributors.getOrPut(language) { CopyOnWriteArrayList() } += contributor
    }

    /**
     * The project is ignored, so dumb mode filters out no contributor here, unlike the platform,
     * which then keeps only dumb-aware contributors.
     */
    fun forLanguageHonorDumbness(language: Language, project: Project) = contributors[language].orEmpty()

    fun forParameters(parameters: CompletionParameters) = forLanguageHonorDumbness(parameters.originalFile.language, parameters.originalFile.project)
  }
}

class CompletionService {
  /** The prefix is the identifier part before the offset. */
  fun performCompletion(parameters: CompletionParameters, consumer: (CompletionResult) -> Unit) {
    val start = TargetElementUtil.findReference(parameters.editor, parameters.offset)?.startOffset ?: parameters.offset
    val result = CompletionResultSet(PrefixMatcher(parameters.editor.document.text.substring(start, parameters.offset)), consumer)
    CompletionContributor.forParameters(parameters).forEach { it.fillCompletionVariants(parameters, result) }
  }

  companion object {
    /**
     * Each call makes a new instance, whereas the platform returns its single application service.
     */
    fun getCompletionService() = CompletionService()
  }
}

/** Keeps what the prefix plus the additional prefix matches, start matches first, otherwise in the order added. */
class BaseCompletionLookupArranger(process: CompletionProcessEx?) {
  private val results = mutableListOf<CompletionResult>()
  private var additionalPrefix = ""

  @Synchronized
  fun batchUpdate(update: () -> Unit) = update()

  @Synchronized
  fun addElement(result: CompletionResult) {
    results += result
  }

  @Synchronized
  fun prefixChanged(additionalPrefix: String) {
    this.additionalPrefix = additionalPrefix
  }

  @Synchronized
  fun arrangeItems(): Pair<List<LookupElement>, Int> {
    val matchers = results.map { it.lookupElement to PrefixMatcher(it.prefixMatcher.prefix + additionalPrefix) }
    val matched = matchers.filter { (element, matcher) -> matcher.prefixMatches(element.lookupString) }
    // The second value is always 0 here, while the platform's arranger returns the index of the
    // item to select.
    return matched.sortedByDescending { (element, matcher) -> matcher.isStartMatch(element.lookupString) }.map { it.first } to 0
  }
}
