/*
 * Drives whole sessions over the example contributor and checks the events they send. The session
 * helper copies the response flow into an unbounded channel that closes when the flow ends. It
 * runs each block under a ten-second timeout and then stops the session. Events are read one at a
 * time, skipping ahead to the next event of a wanted type, or all at once with toList, which
 * returns only after the session has finished.
 */
package com.intellij.platform.completion.backend.split

import com.intellij.codeInsight.completion.CompletionType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.project.Project
import com.intellij.platform.completion.common.protocol.*
import com.intellij.platform.completion.common.protocol.RpcCompletionResponseEvent.*
import com.jetbrains.rdserver.editors.BackendEditorHost
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BackendCompletionSessionTest {
  private fun session(
    text: String, vararg items: String,
    block: suspend (BackendCompletionSessionImpl, Channel<RpcCompletionResponseEvent>, Editor) -> Unit,
  ) = runBlocking {
    val (session, editor) = openSession(text, items.toList())
    val events = Channel<RpcCompletionResponseEvent>(Channel.UNLIMITED)
    launch(Dispatchers.Default) {
      session.responseFlow().collect { events.send(it) }
      events.close()
    }
    withTimeout(10.seconds) { block(session, events, editor) }
    session.stop()
  }

  /**
   * Events of other types are discarded, so a later next call cannot see them; the reified T lets
   * the is check use the type.
   */
  private suspend inline fun <reified T> Channel<RpcCompletionResponseEvent>.next(): T {
    while (true) receive().let { if (it is T) return it }
  }

  private fun NewArrangement.order() = arrangement.weights.sortedBy { it.weight }.map { it.id }

  @Test
  fun `items come in a batch with their arrangement and the advertisement, stop ends the flow`() = session("val x = fo|", "foo", "afoot", "food", "bar") { session, events, _ ->
    val received = mutableListOf(events.receive())
    while (received.last() != CompletionItemsFinished) received += events.receive()
    assertEquals("Tab replaces the whole identifier", received.filterIsInstance<Advertisement>().single().message)
    val items = received.filterIsInstance<NewItems>().single()
    assertEquals(listOf("foo", "afoot", "food"), items.items.map { it.lookupString })
    val (foo, afoot, food) = items.items.map { it.id }
    // With prefix fo, bar is dropped because it does not contain fo; afoot contains fo without
    // starting with it, so it is arranged after foo and food.
    assertEquals(listOf(foo, food, afoot), NewArrangement(items.arrangement).order())
    assertEquals(listOf(foo, food), items.arrangement.startMatches)
    assertEquals("food", session.findCompletionResult(food)!!.lookupElement.lookupString)
    session.stop()
    // Every earlier event has already been received, so only the CompletionFinished that stop
    // sends remains before the channel closes.
    assertEquals(listOf(CompletionFinished), events.toList())
  }

  @Test
  fun `early exits end with their finishing events`() = runBlocking {
    val failed = listOf(CompletionItemsFinished, CompletionFinished)
    // EditorId(-1) names no open editor, so the session ends with just the two finishing events.
    val unknownEditor = RpcCompletionRequest(EditorId(-1), 1, 1, CompletionType.BASIC)
    assertEquals(failed, BackendCompletionSessionImpl(unknownEditor, CoroutineScope(Dispatchers.Default), Project()).responseFlow().toList())
    val (behind, editor) = openSession("f|", listOf("foo"))
    // A caret version of 0, below the request's starting version 1, makes the session give up the
    // same way.
    BackendEditorHost.synchronizers[editor]!!.caretModelVersion = 0
    assertEquals(failed, behind.responseFlow().toList())
    // With invocation count 0 and a space before the caret, the auto-popup is skipped.
    val afterSpace = openSession("f |", listOf("foo"), invocationCount = 0).first
    assertEquals(listOf(SkipCompletion, CompletionFinished), afterSpace.responseFlow().toList())
  }

  @Test
  fun `prefix updates re-arrange only once the items are finished`() = session("val x = fo|", "foo", "afoot", "fox") { session, events, _ ->
    session.prefixChanged(RpcPrefixUpdate.Append('x'))
    // The 'x' was appended before the items were finished and leaves no trace: after the 'o'
    // below, the prefix is foo, which foo and afoot contain and fox does not.
    val (foo, afoot, fox) = events.next<NewItems>().items.map { it.id }
    events.next<CompletionItemsFinished>()
    session.prefixChanged(RpcPrefixUpdate.Append('o'))
    val narrowed = events.next<NewArrangement>()
    assertEquals(listOf(foo, afoot), narrowed.order())
    assertEquals(listOf(fox), narrowed.arrangement.nonMatchedIds)
    session.prefixChanged(RpcPrefixUpdate.Truncate)
    // Truncate brings the prefix back to fo, so fox matches again and, as a start match, ranks
    // ahead of afoot.
    assertEquals(listOf(foo, fox, afoot), events.next<NewArrangement>().order())
  }

  @Test
  fun `insert replaces the prefix on Enter and the identifier on Tab, and its write action ends the session`() {
    // In val x = fo|o the caret is at 10 and the prefix fo starts at 8: Enter replaces 8..10 and
    // keeps the trailing o, while Tab replaces up to the identifier end at 11.
    for ((char, text) in listOf('\n' to "val x = foodo", '\t' to "val x = food")) {
      session("val x = fo|o", "food") { session, events, editor ->
        val id = events.next<NewItems>().items.single().id
        session.completeItemSync(session.findCompletionResult(id)!!.lookupElement, char)
        assertEquals(text, editor.document.text)
        // toList returns only because the insertion's write action ends the session and closes the
        // flow, with CompletionFinished last.
        assertEquals(CompletionFinished, events.toList().last())
      }
    }
  }

  @Test
  fun `documentation, expensive presentation and mod command of an item`() = session("val x = fo|", "food") { session, events, _ ->
    val id = events.next<NewItems>().items.single().id
    assertEquals(listOf("food: 4 letters"), session.getDocumentationTargets(id).map { it.computeDocumentationHint() })
    assertEquals(emptyList<Any>(), session.getDocumentationTargets(RpcCompletionItemId(-1)))
    session.scheduleExpensiveRenderers(listOf(id))
    // The item text comes from renderElement; the tail and type come from the contributor's
    // expensive renderer.
    assertEquals(ExpensivePresentation(id, RpcCompletionItemPresentation("food", " (4)", "Item")), events.next<ExpensivePresentation>())
    session.scheduleModCommands(listOf(id))
    // Offsets 8 to 10 span the typed fo before the caret in val x = fo.
    assertEquals(ModCommand(id, 8, 10, "food"), events.next<ModCommand>())
  }
}
