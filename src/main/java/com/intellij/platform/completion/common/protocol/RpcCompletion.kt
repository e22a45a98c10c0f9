/*
 * Holds the data passed between the client and the backend session: the request, item ids, items
 * with their plain presentation, arrangements of weighted ids, and the response events. Item ids
 * and arrangement ids come from process-wide counters, so they start at 1 and are unique across
 * every session in one JVM. RpcCompletionStat tallies the events by kind between dumps.
 */
package com.intellij.platform.completion.common.protocol

import com.intellij.codeInsight.completion.CompletionResult
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.openapi.editor.impl.EditorId
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.Icon

data class RpcCompletionRequest(
  val editorId: EditorId,
  val startingEditorVersion: Int,
  val invocationCount: Int,
  val completionType: CompletionType,
)

data class RpcCompletionItemId(val id: Int)

data class RpcCompletionItemPresentation(val itemText: String?, val tailText: String?, val typeText: String?)

data class RpcCompletionItem(val id: RpcCompletionItemId, val lookupString: String, val presentation: RpcCompletionItemPresentation)

private val nextItemId = AtomicInteger()
private val nextArrangementId = AtomicInteger()

fun LookupElementPresentation.toRpc(): RpcCompletionItemPresentation = RpcCompletionItemPresentation(itemText, tailText, typeText)

/**
 * Only the element's own renderElement runs, never the expensive renderer; every call takes a new
 * id, so converting one result twice gives two ids.
 */
fun CompletionResult.toRpc(): RpcCompletionItem {
  val presentation = LookupElementPresentation()
  lookupElement.renderElement(presentation)
  return RpcCompletionItem(RpcCompletionItemId(nextItemId.incrementAndGet()), lookupElement.lookupString, presentation.toRpc())
}

data class RpcCompletionItemWeight(val id: RpcCompletionItemId, val weight: Int)

/**
 * The default is evaluated per construction, so each RpcCompletionArrangementId() and each default
 * RpcCompletionArrangement gets the next id, while copy keeps the current one.
 */
data class RpcCompletionArrangementId(val id: Int = nextArrangementId.incrementAndGet())

/**
 * The test reads the display order by ascending weight; nonMatchedIds lists the items the current
 * prefix no longer matches.
 */
data class RpcCompletionArrangement(
  val id: RpcCompletionArrangementId = RpcCompletionArrangementId(),
  val weights: List<RpcCompletionItemWeight> = emptyList(),
  val nonMatchedIds: List<RpcCompletionItemId> = emptyList(),
  val startMatches: List<RpcCompletionItemId> = emptyList(),
)

sealed interface RpcPrefixUpdate {
  data class Append(val char: Char) : RpcPrefixUpdate
  data object Truncate : RpcPrefixUpdate
}

sealed interface RpcCompletionResponseEvent {
  data class NewItems(val items: List<RpcCompletionItem>, val arrangement: RpcCompletionArrangement) : RpcCompletionResponseEvent
  data class NewArrangement(val arrangement: RpcCompletionArrangement) : RpcCompletionResponseEvent
  data class Advertisement(val message: String, val icon: Icon?) : RpcCompletionResponseEvent
  data class ExpensivePresentation(val id: RpcCompletionItemId, val presentation: RpcCompletionItemPresentation) : RpcCompletionResponseEvent
  data class ModCommand(val id: RpcCompletionItemId, val startOffset: Int, val endOffset: Int, val text: String) : RpcCompletionResponseEvent
  data object CompletionItemsFinished : RpcCompletionResponseEvent
  data object SkipCompletion : RpcCompletionResponseEvent
  data object CompletionFinished : RpcCompletionResponseEvent
}

/** Counts the response events sent, by kind, until the next dump. */
object RpcCompletionStat {
  private val counts = sortedMapOf<String, Int>()

  @Synchronized
  fun record(event: RpcCompletionResponseEvent) {
    // Keys are class names such as NewItems or CompletionFinished, and the sorted map prints them
    // alphabetically.
    counts.merge(event::class.simpleName!!, 1, Int::plus)
  }

  @Synchronized
  fun dumpToStdout() {
    println("Completion events sent: $counts")
    counts.clear()
  }
}
