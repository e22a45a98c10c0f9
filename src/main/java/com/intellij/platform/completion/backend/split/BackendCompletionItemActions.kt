package com.intellij.platform.completion.backend.split

import com.intellij.codeInsight.TargetElementUtil
import com.intellij.codeInsight.completion.CompletionInitializationContext
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.completion.common.protocol.RpcCompletionItemId
import com.intellij.platform.completion.common.protocol.RpcCompletionRequest
import com.intellij.platform.completion.common.protocol.RpcCompletionResponseEvent
import com.intellij.platform.completion.common.protocol.toRpc
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Puts a chosen item into the document. Enter replaces the typed prefix before the caret; Tab also
 * replaces the rest of the identifier, up to the identifier end that duringCompletion stored.
 */
internal class BackendCompletionInserter(
  private val itemStorage: ItemStorage,
  scope: CoroutineScope,
  project: Project,
  request: RpcCompletionRequest,
  private val process: BackendCompletionProcess,
  private val editor: Editor,
) {
  fun completeItemSync(lookupElement: LookupElement, completionChar: Char) {
    // An element that was never registered, or whose id is unknown, leaves the document unchanged.
    val result = itemStorage.getId(lookupElement)?.let { itemStorage[it] } ?: return
    val caretOffset = editor.caretModel.offset
    // With "val x = fo|o" the prefix "fo" gives caret 10 and start 8. Enter replaces 8..10 and
    // gives "val x = foodo". Tab replaces up to the identifier end at 11 and gives "val x = food".
    val start = caretOffset - result.prefixMatcher.prefix.length
    // Read before the write action: that ends the session, which disposes the offset map.
    val end = if (completionChar == '\t') process.offsetMap.getOffset(CompletionInitializationContext.IDENTIFIER_END_OFFSET) else caretOffset
    ApplicationManagerEx.getApplicationEx().runWriteAction {
      editor.document.replaceString(start, end, lookupElement.lookupString)
      // The caret lands after the inserted string, at 8 + 4 = 12.
      editor.caretModel.moveToOffset(start + lookupElement.lookupString.length)
    }
  }
}

/** Renders the full presentation of the scheduled elements, one at a time, and sends each. */
internal class BackendAsyncRendering(
  private val scope: CoroutineScope,
  private val itemStorage: ItemStorage,
  private val responseChannel: ResponseChannel,
) {
  /**
   * Unlimited, so trySend in scheduleRendering never fails while the channel is open, and elements
   * render in the order scheduled.
   */
  private val scheduled = Channel<LookupElement>(Channel.UNLIMITED)

  fun start() {
    scope.launch(CoroutineName("Expensive renderers")) {
      for (element in scheduled) {
        // Elements without an expensive renderer, and unregistered ones, send nothing.
        val renderer = element.expensiveRenderer ?: continue
        val id = itemStorage.getId(element) ?: continue
        val presentation = readAction {
          LookupElementPresentation().also {
            // The plain rendering comes first, so the expensive renderer adds to it. "food" keeps
            // itemText "food" and gains tail " (4)" and type "Item".
            element.renderElement(it)
            renderer.renderElement(element, it)
          }
        }
        responseChannel.send(RpcCompletionResponseEvent.ExpensivePresentation(id, presentation.toRpc()))
      }
    }
  }

  fun scheduleRendering(element: LookupElement) {
    scheduled.trySend(element)
  }
}

/** Computes, without changing the document, the edit of choosing an item with Enter: the identifier part before the caret becomes the lookup string. */
internal class BackendModCommandComputer(
  private val scope: CoroutineScope,
  private val responseChannel: ResponseChannel,
  private val project: Project,
  private val editor: Editor,
) {
  fun scheduleComputation(element: LookupElement, id: RpcCompletionItemId) {
    scope.launch(CoroutineName("Mod command")) {
      // The range runs from the start of the identifier to the caret: "val x = fo|" gives 8..10.
      // With no identifier the range is empty at the caret, an insertion.
      val event = constrainedReadAction(ReadConstraint.withDocumentsCommitted(project)) {
        val caretOffset = editor.caretModel.offset
        val start = TargetElementUtil.findReference(editor, caretOffset)?.startOffset ?: caretOffset
        RpcCompletionResponseEvent.ModCommand(id, start, caretOffset, element.lookupString)
      }
      responseChannel.send(event)
    }
  }
}
