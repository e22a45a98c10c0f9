/*
 * Defines the calls a client makes into one backend completion session, plus the parts an
 * implementation shares. Events reach the client through ResponseChannel, an unbounded queue that
 * one collector reads as a flow and that close ends with CompletionFinished. ItemStorage links
 * each sent item id to its CompletionResult and each LookupElement back to its id, so later calls
 * that name ids can reach the elements. BackendCompletionProcess carries the offsets and
 * parameters of the request and disposes the offset map when it is disposed.
 */
package com.intellij.platform.completion.backend.split

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProcessEx
import com.intellij.codeInsight.completion.CompletionResult
import com.intellij.codeInsight.completion.OffsetMap
import com.intellij.codeInsight.completion.OffsetsInFile
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.completion.common.protocol.RpcCompletionArrangement
import com.intellij.platform.completion.common.protocol.RpcCompletionItem
import com.intellij.platform.completion.common.protocol.RpcCompletionItemId
import com.intellij.platform.completion.common.protocol.RpcCompletionRequest
import com.intellij.platform.completion.common.protocol.RpcCompletionResponseEvent
import com.intellij.platform.completion.common.protocol.RpcCompletionStat
import com.intellij.platform.completion.common.protocol.RpcPrefixUpdate
import javax.swing.Icon
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow

/** The backend side of one completion request, as the client's calls reach it. */
interface BackendCompletionSession {
  val request: RpcCompletionRequest
  val currentArrangement: RpcCompletionArrangement

  suspend fun responseFlow(): Flow<RpcCompletionResponseEvent>
  fun completeItemSync(lookupElement: LookupElement, completionChar: Char)
  fun stop()
  fun findCompletionResult(id: RpcCompletionItemId): CompletionResult?
  fun getDocumentationTargets(lookupElementId: RpcCompletionItemId): List<DocumentationTarget>
  fun prefixChanged(update: RpcPrefixUpdate)
  fun scheduleExpensiveRenderers(lookupElementIds: List<RpcCompletionItemId>)
  suspend fun scheduleModCommands(lookupElementIds: List<RpcCompletionItemId>)
}

internal object BackendCompletionConstants {
  val debounceDuration = 50.milliseconds
}

internal val bcLogger = Logger.getInstance(BackendCompletionSession::class.java)

/** The session's events in the order sent: send neither suspends nor drops one, and close sends CompletionFinished last. */
internal class ResponseChannel(request: RpcCompletionRequest) {
  // Unlimited capacity means trySend fails only once the channel is closed; events sent after
  // close are then dropped, though RpcCompletionStat has already counted them.
  private val channel = Channel<RpcCompletionResponseEvent>(Channel.UNLIMITED)

  fun send(event: RpcCompletionResponseEvent) {
    RpcCompletionStat.record(event)
    channel.trySend(event)
  }

  fun close() {
    send(RpcCompletionResponseEvent.CompletionFinished)
    channel.close()
  }

  // consumeAsFlow allows a single collection: a second collect throws IllegalStateException, and
  // cancelling the collector cancels the channel.
  fun flow(): Flow<RpcCompletionResponseEvent> = channel.consumeAsFlow()
}

/**
 * The request appears only in the log line.
 */
internal fun registerAdvertisement(responseChannel: ResponseChannel, message: String, icon: Icon?, request: RpcCompletionRequest) {
  bcLogger.info("Advertisement '$message' for request: $request")
  responseChannel.send(RpcCompletionResponseEvent.Advertisement(message, icon))
}

/** The results sent to the client, by their ids, in the order they were registered. */
internal class ItemStorage {
  /**
   * Insertion order is kept, so getAllIds lists ids as they were registered; every member locks
   * this instance, so both maps change together.
   */
  private val results = LinkedHashMap<RpcCompletionItemId, CompletionResult>()
  private val ids = HashMap<LookupElement, RpcCompletionItemId>()

  @Synchronized
  fun register(result: CompletionResult, rpcItem: RpcCompletionItem) {
    results[rpcItem.id] = result
    // Registering the same element again points it at the newer id, while the older id still maps
    // to its result.
    ids[result.lookupElement] = rpcItem.id
  }

  @Synchronized
  fun getId(lookupElement: LookupElement) = ids[lookupElement]

  @Synchronized
  fun getAllIds() = results.keys.toSet()

  @Synchronized
  operator fun get(id: RpcCompletionItemId) = results[id]
}

/** The completion process of one session; it owns the offset map of the initialization context. */
internal class BackendCompletionProcess(
  editor: Editor,
  hostOffsets: OffsetsInFile,
  val offsetMap: OffsetMap,
  responseChannel: ResponseChannel,
  session: BackendCompletionSession,
) : CompletionProcessEx, Disposable {
  @Volatile
  var myHostOffsets = hostOffsets

  @Volatile
  private var parameters: CompletionParameters? = null

  fun setParameters(parameters: CompletionParameters) {
    this.parameters = parameters
  }

  /**
   * Once disposed, the offset map has no entries and gives -1 for IDENTIFIER_END, so any reader of
   * that offset must read it before the session ends.
   */
  override fun dispose() = Disposer.dispose(offsetMap)
}
