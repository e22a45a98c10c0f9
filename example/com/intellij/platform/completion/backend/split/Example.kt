// The example: plays the host that serves one completion request and the client that drives it (see README).
package com.intellij.platform.completion.backend.split

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.completion.common.protocol.RpcCompletionItemId
import com.intellij.platform.completion.common.protocol.RpcCompletionRequest
import com.intellij.platform.completion.common.protocol.RpcCompletionResponseEvent.CompletionItemsFinished
import com.intellij.platform.completion.common.protocol.RpcPrefixUpdate
import com.intellij.psi.PsiFile
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.EditorSynchronizer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** Offers the items, each with an expensive renderer and a documentation hint made from its name. */
internal class ExampleContributor(private val items: List<String>) : CompletionContributor() {
  /**
   * Adds every item; CompletionResultSet keeps only those whose lookup string contains the typed
   * prefix, ignoring case. The second LookupElement argument is the element's object, which the
   * documentation provider returns, giving food the hint "food: 4 letters".
   */
  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) = items.forEach { item ->
    result.addElement(LookupElement(item, DocumentationTarget { "$item: ${item.length} letters" }) { _, presentation ->
      presentation.tailText = " (${item.length})"
      presentation.typeText = "Item"
    })
  }

  /**
   * A fixed message; the test expects it in the single Advertisement event that arrives before
   * CompletionItemsFinished.
   */
  override fun advertise(parameters: CompletionParameters) = "Tab replaces the whole identifier"
}

/** Opens an editor on the text, with '|' at the caret, and creates the session of a request made in it. */
internal fun openSession(text: String, items: List<String>, invocationCount: Int = 1): Pair<BackendCompletionSessionImpl, Editor> {
  val project = Project()
  val language = Language("example")
  val editor = Editor(Document(text.replace("|", "")))
  // The caret goes where the first '|' stood, or to the end when there is none; for val x = fo|o
  // the document is val x = foo and the caret offset is 10.
  editor.caretModel.moveToOffset(text.indexOf('|').takeIf { it >= 0 } ?: text.length)
  PsiFile(project, language, editor.document)
  // Language compares by identity, so each call registers its contributor under a fresh key, and
  // contributors from earlier sessions in the same process never add items here.
  CompletionContributor.register(language, ExampleContributor(items))
  val request = RpcCompletionRequest(editor.editorId, 1, invocationCount, CompletionType.BASIC)
  // The synchronizer starts at the request's editor version; the test shows that lowering its
  // caretModelVersion makes the session finish without items.
  BackendEditorHost.synchronizers[editor] = EditorSynchronizer(request.startingEditorVersion)
  return BackendCompletionSessionImpl(request, CoroutineScope(Dispatchers.Default), project) to editor
}

fun main(args: Array<String>) = runBlocking {
  // Arguments are an optional --autopopup, then the text, then the items: --autopopup "x = fo|"
  // foo bar gives invocation count 0 and items foo and bar; with no text the document is empty.
  val autopopup = args.firstOrNull() == "--autopopup"
  val rest = args.drop(if (autopopup) 1 else 0)
  val (session, editor) = openSession(rest.firstOrNull() ?: "|", rest.drop(1), if (autopopup) 0 else 1)
  // Commands wait for the items, so that a piped script finds its ids.
  val itemsArrived = CompletableDeferred<Unit>()
  // Ends when the response channel closes, just after CompletionFinished; main waits only for this
  // job.
  val events = launch(Dispatchers.Default) {
    session.responseFlow().collect {
      println(it)
      if (it == CompletionItemsFinished) itemsArrived.complete(Unit)
    }
  }
  // This scope is not a child of runBlocking; it reads commands from stdin on the IO dispatcher
  // until end of input.
  CoroutineScope(Dispatchers.IO).launch {
    itemsArrived.await()
    for (line in generateSequence(::readLine)) {
      val words = line.split(' ')
      // Every numeric word becomes an id, so "render 3 5" schedules items 3 and 5; lines with an
      // unknown first word are ignored.
      val ids = words.mapNotNull { it.toIntOrNull() }.map(::RpcCompletionItemId)
      when (words[0]) {
        "type" -> session.prefixChanged(RpcPrefixUpdate.Append(line.last()))
        "backspace" -> session.prefixChanged(RpcPrefixUpdate.Truncate)
        "render" -> session.scheduleExpensiveRenderers(ids)
        "modcommands" -> session.scheduleModCommands(ids)
        "doc" -> ids.flatMap(session::getDocumentationTargets).forEach { println("Documentation: ${it.computeDocumentationHint()}") }
        "insert" -> ids.firstOrNull()?.let(session::findCompletionResult)?.let {
          // Tab when the last word is tab, as in "insert 2 tab", otherwise Enter.
          session.completeItemSync(it.lookupElement, if (words.last() == "tab") '\t' else '\n')
          println("Document: ${editor.document.text}")
        }
        "stop" -> session.stop()
      }
    }
    // Stopping at end of input ends the response flow, which lets the events job, and so main,
    // finish.
    session.stop()
  }
  events.join()
}
