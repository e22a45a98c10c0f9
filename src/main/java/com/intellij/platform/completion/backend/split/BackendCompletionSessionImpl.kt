/*
 * Runs one backend code-completion session for a remote request and streams its results to the
 * client as RPC response events. Calling responseFlow starts the session. It finds the editor and
 * waits for the editor synchronizer to reach the request's caret version. It may skip autopopup,
 * then prepares completion parameters on a file copy with a dummy identifier. Finally it launches
 * contributors, whose results are batched, registered in ItemStorage, arranged and sent through
 * ResponseChannel. The session's coroutine scope is its whole lifetime: cancelling it on stop, on
 * any write action, or on a document change seen by ensureSessionIsValid closes the channel and
 * disposes what was registered with disposeOnCompletion. Later client calls for prefix changes,
 * rendering, mod commands, insertion and documentation find items by the ids assigned during
 * registration.
 */
package com.intellij.platform.completion.backend.split

import com.intellij.codeInsight.TargetElementUtil
import com.intellij.codeInsight.completion.BaseCompletionLookupArranger
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionInitializationContext
import com.intellij.codeInsight.completion.CompletionInitializationUtil
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionPhase
import com.intellij.codeInsight.completion.CompletionProgressIndicator
import com.intellij.codeInsight.completion.CompletionResult
import com.intellij.codeInsight.completion.CompletionService
import com.intellij.codeInsight.completion.OffsetsInFile
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.injected.editor.DocumentWindow
import com.intellij.lang.documentation.ide.IdeDocumentationTargetProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.WriteActionListener
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.readAndEdtWriteAction
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.findEditorOrNull
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.completion.common.protocol.RpcCompletionArrangement
import com.intellij.platform.completion.common.protocol.RpcCompletionArrangementId
import com.intellij.platform.completion.common.protocol.RpcCompletionItemId
import com.intellij.platform.completion.common.protocol.RpcCompletionItemWeight
import com.intellij.platform.completion.common.protocol.RpcCompletionRequest
import com.intellij.platform.completion.common.protocol.RpcCompletionResponseEvent
import com.intellij.platform.completion.common.protocol.RpcCompletionStat
import com.intellij.platform.completion.common.protocol.RpcPrefixUpdate
import com.intellij.platform.completion.common.protocol.toRpc
import com.intellij.platform.util.coroutines.flow.debounceBatch
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil
import com.intellij.psi.util.PsiUtilBase
import com.intellij.util.asDisposable
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.indexing.DumbModeAccessType
import com.jetbrains.rdserver.editors.BackendEditorHost
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class BackendCompletionSessionImpl(
  override val request: RpcCompletionRequest,
  private val scope: CoroutineScope,
  private val project: Project,
) : BackendCompletionSession {
  /**
   * Set once the contributor result flow completes, whether normally or by cancellation;
   * prefixChanged ignores every update until then.
   */
  @Volatile
  private var completionItemsFinished: Boolean = false

  /**
   * Holds the characters typed after the items finished. Append adds one character and Truncate
   * drops one. Truncating an empty string yields null, and once null every later update stays
   * null. For example, "" then Append 'a' gives "a", Truncate gives "", another Truncate gives
   * null, and a following Append still gives null.
   */
  @Volatile
  private var additionalPrefixRef = AtomicReference<String>("")
  val isActive: Boolean get() = scope.isActive

  /**
   * Assigned only in prepareCompletion, like arranger; editor is assigned at the start of start.
   * Methods that touch these before then throw UninitializedPropertyAccessException.
   */
  private lateinit var process: BackendCompletionProcess
  private lateinit var arranger: BaseCompletionLookupArranger
  private lateinit var editor: Editor
  private val responseChannel: ResponseChannel = ResponseChannel(request)

  private val itemStorage = ItemStorage()

  /**
   * Replaced by each prepareArrangement call, including the rearrangements made on prefix changes.
   */
  @Volatile
  override var currentArrangement: RpcCompletionArrangement = RpcCompletionArrangement()
    private set

  private val asyncRenderer: BackendAsyncRendering = BackendAsyncRendering(scope, itemStorage, responseChannel)

  /**
   * Lazy because editor is lateinit; the first access must come after start has assigned it.
   */
  private val modCommandComputer: BackendModCommandComputer by lazy(LazyThreadSafetyMode.PUBLICATION) {
    BackendModCommandComputer(scope, responseChannel, project, editor)
  }

  /**
   * Also reads process, so it must not be touched before prepareCompletion has run.
   */
  private val completionInserter: BackendCompletionInserter by lazy(LazyThreadSafetyMode.PUBLICATION) {
    BackendCompletionInserter(itemStorage, scope, project, request, process, editor)
  }

  /**
   * Stays -1 until prepareCompletion records the document modification stamp; ensureSessionIsValid
   * compares the live stamp with this value.
   */
  @Volatile
  private var fixedDocumentVersion: Long = -1L

  /**
   * Each early exit returns a short fixed flow instead of the response channel's flow, so the
   * client still gets terminating events.
   */
  private suspend fun start(): Flow<RpcCompletionResponseEvent> {
    bcLogger.info("Starting backend completion session for request: $request")

    editor = findEditor() ?: return completionFailed()
    // Needs editor already assigned, because the synchronizer is looked up from it.
    if (!awaitExpectedVersion()) return completionFailed()

    if (shouldSkipCompletion()) return skipCompletion()

    // From here on, any end of the scope closes the response channel, which ends the flow the
    // client collects.
    installLastEvent()

    val (parameters, initContext) = prepareCompletion() ?: return completionFailed()

    // Installed only after prepareCompletion, because that step runs its own write action to
    // insert the dummy identifier. Installing the listener earlier would cancel the session on
    // that write.
    installCancellationOnWriteAction()
    scheduleAdvertisement(parameters)
    asyncRenderer.start()
    val completionItems = scheduleCompletionContributors(initContext, parameters)
    scheduleSendingRpc(completionItems)
    // Events from the coroutines launched above arrive through this channel flow.
    return responseChannel.flow()
  }

  private fun installCancellationOnWriteAction() {
    val appEx = ApplicationManagerEx.getApplicationEx()
    val disposable = scope.asDisposable()
    appEx.addWriteActionListener(object: WriteActionListener {
      override fun beforeWriteActionStart(action: Class<*>) {
        scope.cancel("Write action started")
      }
    }, disposable)
  }

  /**
   * Polls the synchronizer up to 20 times, 20 ms apart, so it waits roughly 400 ms before giving
   * up. Returns false when no synchronizer exists for the editor.
   */
  private suspend fun awaitExpectedVersion(): Boolean {
    val synchronizer = BackendEditorHost.synchronizerForSession(editor)
    if (synchronizer == null) {
      bcLogger.info("Editor synchronizer is null for request: $request")
      return false
    }
    // poll until the caret model reaches the version the request was made for
    repeat(20) {
      if (synchronizer.getVersion().caretModelVersion >= request.startingEditorVersion) {
        return true
      }
      delay(20.milliseconds)
    }
    bcLogger.info("Caret model version is not equal to startingEditorVersion for request: $request")
    return false
  }

  private fun installLastEvent() {
    // Fires on normal completion, cancellation or failure alike.
    scope.coroutineContext.job.invokeOnCompletion {
      RpcCompletionStat.dumpToStdout()
      responseChannel.close()
    }
  }

  /**
   * Returns true to skip when the editor has no PSI file, or when the completion document has
   * none. For autopopup requests (invocationCount 0) it also skips when the committing phase says
   * so. It runs only once documents are committed.
   */
  private suspend fun shouldSkipCompletion(): Boolean = constrainedReadAction(ReadConstraint.withDocumentsCommitted(project)) {
    val psiFile = PsiUtilBase.getPsiFileInEditor(editor, project) ?: return@constrainedReadAction true
    val hostEditor = editor
    val hostOffset = hostEditor.caretModel.offset

    val completionEditor = InjectedLanguageUtil.getEditorForInjectedLanguageNoCommit(hostEditor, psiFile, hostOffset)

    val completionFile = PsiDocumentManager.getInstance(project).getPsiFile(completionEditor.document)
                         ?: return@constrainedReadAction true
    val autopopup = request.invocationCount == 0
    if (autopopup) {
      if (CompletionPhase.CommittingDocuments.shouldSkipAutoPopup(completionEditor, completionFile)) {
        return@constrainedReadAction true
      }
    }
    return@constrainedReadAction false
  }

  /**
   * Results are grouped into debounced batches. Each batch is converted to RPC items, registered,
   * and arranged inside one read action, and the NewItems event is sent after the lock is
   * released.
   */
  private fun scheduleSendingRpc(
    completionItems: Flow<CompletionResult>,
  ) {
    completionItems
      .debounceBatch(BackendCompletionConstants.debounceDuration)
      .onEach { completionResultChunk ->
        val rpcCompletionResponseChunk = readAction {
          ensureSessionIsValid()

          // Add items to the itemStorage
          val rpcCompletionItems = completionResultChunk.map { it.toRpc() }
          // Pairs each result with the RPC item built from it in the same order. Registration must
          // come before prepareArrangement, which looks ids up from lookup elements.
          for ((completionResult, rpcCompletionItem) in completionResultChunk.zip(rpcCompletionItems)) {
            itemStorage.register(completionResult, rpcCompletionItem)
          }

          val arrangement = prepareArrangement(completionResultChunk)
          RpcCompletionResponseEvent.NewItems(rpcCompletionItems, arrangement)
        }
        responseChannel.send(rpcCompletionResponseChunk)
      }
      .launchIn(scope)
      .invokeOnCompletion {
        // Runs on cancellation too, but the finished event is sent only while the scope is still
        // active.
        completionItemsFinished = true
        if (scope.isActive) {
          responseChannel.send(RpcCompletionResponseEvent.CompletionItemsFinished)
        }
      }
  }

  @RequiresReadLock
  private fun prepareArrangement(newCompletionResults: List<CompletionResult>): RpcCompletionArrangement {
    val items = DumbModeAccessType.RELIABLE_DATA_ONLY.ignoreDumbMode(ThrowableComputable {
      arranger.batchUpdate { newCompletionResults.forEach { arranger.addElement(it) } }
      arranger.arrangeItems().first
    })

    val weights = items.mapIndexedNotNull { index, lookupElement ->
      val id = itemStorage.getId(lookupElement)
      if (id == null) {
        bcLogger.error("Id is not found for lookupElement: $lookupElement")
        return@mapIndexedNotNull null
      }

      RpcCompletionItemWeight(id, index)
    }

    val matchedIds = weights.mapTo(mutableSetOf()) { it.id }
    val nonMatchedIds = (itemStorage.getAllIds() - matchedIds).toList()
    // The !! relies on every id in weights having come from itemStorage, so the reverse lookup
    // exists.
    val startMatches = matchedIds.filter { id -> itemStorage[id]!!.isStartMatch }

    val arrangement = RpcCompletionArrangement(
      RpcCompletionArrangementId(), weights, nonMatchedIds, startMatches
    )

    this.currentArrangement = arrangement
    return arrangement
  }

  /**
   * Contributors run in their own coroutine inside a single read action. The channel is unbounded,
   * so trySend is never refused for capacity while it is open. Closing it in finally ends the
   * returned flow even on cancellation or failure, which lets scheduleSendingRpc's completion
   * handler fire. consumeAsFlow allows only one collector.
   */
  private fun scheduleCompletionContributors(
    initContext: CompletionInitializationContext,
    parameters: CompletionParameters,
  ): Flow<CompletionResult> {
    val completionResultChannel = Channel<CompletionResult>(Channel.UNLIMITED)
    scope.launch(CoroutineName("Completion contributors")) {
      try {
        readAction {
          ensureSessionIsValid()
          DumbModeAccessType.RELIABLE_DATA_ONLY.ignoreDumbMode {
            // Runs before performCompletion so the replacement offset and contributor hooks are
            // applied before items are produced.
            duringCompletion(initContext, parameters)
            ProgressManager.checkCanceled()
            val completionService = CompletionService.getCompletionService()
            completionService.performCompletion(parameters) { completionResult -> completionResultChannel.trySend(completionResult) }
          }
        }
      }
      finally {
        completionResultChannel.close()
      }
    }
    return completionResultChannel
      .consumeAsFlow()
  }

  /**
   * Runs alongside the contributors; every contributor that returns a non-null advertisement has
   * it registered on the response channel.
   */
  private fun scheduleAdvertisement(parameters: CompletionParameters) {
    scope.launch(CoroutineName("Completion advertisements")) {
      readAction {
        ensureSessionIsValid()
        DumbModeAccessType.RELIABLE_DATA_ONLY.ignoreDumbMode {
          CompletionContributor.forParameters(parameters).forEach { contributor ->
            val advertisement = contributor.advertise(parameters) ?: return@forEach
            registerAdvertisement(responseChannel, advertisement, null, request)
          }
        }
      }
    }
  }

  @RequiresReadLock
  fun duringCompletion(initContext: CompletionInitializationContext, parameters: CompletionParameters) {
    ensureSessionIsValid()
    ProgressManager.checkCanceled()
    val indicatorDocument = initContext.editor.document
    if (!initContext.offsetMap.wasModified(CompletionInitializationContext.IDENTIFIER_END_OFFSET)) {
      try {
        val selectionEndOffset = initContext.selectionEndOffset
        val reference = TargetElementUtil.findReference(editor, selectionEndOffset)
        if (reference != null) {
          val replacementOffset = CompletionProgressIndicator.findReplacementOffset(selectionEndOffset, reference)
          if (replacementOffset > indicatorDocument.textLength) {
            bcLogger.error("Invalid replacementOffset: " + replacementOffset +
                           " returned by reference " + reference + " of " + reference.javaClass +
                           "\ndoc=" + indicatorDocument +
                           "\ndoc actual=" + (indicatorDocument == initContext.file.viewProvider.document) +
                           "\ndoc committed=" + PsiDocumentManager.getInstance(project).isCommitted(indicatorDocument) + "\n")
          } else {
            initContext.replacementOffset = replacementOffset
          }
        }
      }
      catch (ignore: IndexNotReadyException) {
      }
    }

    DumbModeAccessType.RELIABLE_DATA_ONLY.ignoreDumbMode {
      // Each contributor's duringCompletion hook is run with a cancellation check before each
      // call.
      for (contributor in CompletionContributor.forLanguageHonorDumbness(initContext.getPositionLanguage(), project)) {
        ProgressManager.checkCanceled()
        contributor.duringCompletion(initContext)
      }
    }

    // A DocumentWindow means the completion runs in injected code, so offsets are mapped back to
    // the top-level file and stored on the process.
    if (indicatorDocument is DocumentWindow) {
      (parameters.process as BackendCompletionProcess).apply {
        myHostOffsets = OffsetsInFile(initContext.file, initContext.offsetMap).toTopLevelFile()
      }
    }
  }

  /**
   * Works in three phases. First it creates the context and records the document stamp under a
   * write-intent read. Then it inserts the dummy identifier into a file copy under an EDT write.
   * Last it builds parameters under a read lock. Returns null if either the original file or the
   * copy is no longer valid.
   */
  suspend fun prepareCompletion(): Pair<CompletionParameters, CompletionInitializationContext>? {
    val context = writeIntentReadAction {
      val context = CompletionInitializationUtil.createCompletionInitializationContext(
        project, editor, editor.caretModel.primaryCaret, request.invocationCount, request.completionType
      )
      // Every later ensureSessionIsValid call compares against this stamp, so any edit to the real
      // document after this point cancels the session.
      fixedDocumentVersion = editor.document.modificationStamp
      return@writeIntentReadAction context
    }
    process = BackendCompletionProcess(editor, context.hostOffsets, context.offsetMap, responseChannel, this)
    disposeOnCompletion(Disposable { process.dispose() })

    arranger = BaseCompletionLookupArranger(process)

    // insert the dummy identifier into the file copy and get the offsets in it
    val hostCopyOffsets = readAndEdtWriteAction {
      ensureSessionIsValid()
      val insertDummyIdentifier = CompletionInitializationUtil.insertDummyIdentifier(context, process)
      writeAction {
        insertDummyIdentifier.ensureUpdatedAndGetNewOffsets()
      }
    }

    val parameters = readAction {
      ensureSessionIsValid()

      if (!context.file.isValid) return@readAction null
      if (!hostCopyOffsets.file.isValid) return@readAction null

      val finalOffsets = CompletionInitializationUtil.toInjectedIfAny(context.file, hostCopyOffsets)
      // The final offsets are kept alive until the scope ends, then disposed.
      disposeOnCompletion(finalOffsets.offsets)

      CompletionInitializationUtil.createCompletionParameters(context, process, finalOffsets)
    } ?: return null

    // The process gets the parameters before they are returned and used by contributors.
    process.setParameters(parameters)
    return parameters to context
  }

  @RequiresReadLock
  fun ensureSessionIsValid() {
    if (editor.document.modificationStamp != fixedDocumentVersion) {
      scope.cancel("Document was modified")
    }
    ProgressManager.checkCanceled()
  }

  private fun disposeOnCompletion(disposable: Disposable) {
    scope.coroutineContext.job.invokeOnCompletion {
      Disposer.dispose(disposable)
    }
  }

  /**
   * The client sees the items finished and then completion finished, with no items in between.
   */
  private fun completionFailed(): Flow<RpcCompletionResponseEvent> = flow {
    listOf(
      RpcCompletionResponseEvent.CompletionItemsFinished,
      RpcCompletionResponseEvent.CompletionFinished,
    ).forEach { emit(it) }
  }

  private fun skipCompletion(): Flow<RpcCompletionResponseEvent> = flow {
    listOf(
      RpcCompletionResponseEvent.SkipCompletion,
      RpcCompletionResponseEvent.CompletionFinished,
    ).forEach { emit(it) }
  }

  /**
   * Runs start inside the session scope, so cancelling the scope during start makes await throw
   * CancellationException.
   */
  override suspend fun responseFlow(): Flow<RpcCompletionResponseEvent> = scope.async { start() }.await()

  override fun completeItemSync(lookupElement: LookupElement, completionChar: Char) {
    completionInserter.completeItemSync(lookupElement, completionChar)
  }

  override fun stop() {
    bcLogger.info("Stopping backend completion session for request: $request")
    scope.cancel("Completion stopped")
  }

  override fun findCompletionResult(id: RpcCompletionItemId): CompletionResult? = itemStorage[id]

  override fun getDocumentationTargets(lookupElementId: RpcCompletionItemId): List<DocumentationTarget> {
    val result = itemStorage[lookupElementId] ?: return emptyList()
    val file = PsiUtilBase.getPsiFileInEditor(editor, project) ?: return emptyList()
    val ideTargetProvider = IdeDocumentationTargetProvider.getInstance(project)
    return ideTargetProvider.documentationTargets(editor, file, result.lookupElement)
  }

  /**
   * The arranger receives the whole accumulated extra prefix rather than a single character; after
   * Append 'x' and Append 'y' it gets "xy". The rearrangement runs on the EDT with no new items
   * and is sent as NewArrangement.
   */
  override fun prefixChanged(update: RpcPrefixUpdate) {
    if (!completionItemsFinished) return

    val charsToAdd: String? = when (update) {
      is RpcPrefixUpdate.Append -> {
        additionalPrefixRef.updateAndGet {
          if (it == null) null else it + update.char
        }
      }
      RpcPrefixUpdate.Truncate -> {
        additionalPrefixRef.updateAndGet {
          if (it.isNullOrEmpty()) null else it.dropLast(1)
        }
      }
    }
    if (charsToAdd == null) return
    scope.launch(Dispatchers.EDT) {
      arranger.prefixChanged(charsToAdd)
      val arrangement = prepareArrangement(emptyList())
      responseChannel.send(RpcCompletionResponseEvent.NewArrangement(arrangement))
    }
  }

  /**
   * Unknown ids and results without a lookup element are skipped without error.
   */
  override fun scheduleExpensiveRenderers(lookupElementIds: List<RpcCompletionItemId>) {
    for (lookupElementId in lookupElementIds) {
      val result = itemStorage[lookupElementId] ?: continue
      val lookupElement = result.lookupElement ?: continue
      asyncRenderer.scheduleRendering(lookupElement)
    }
  }

  /**
   * Unknown ids and results without a lookup element are skipped; the rest are handed to the
   * computer with their ids.
   */
  override suspend fun scheduleModCommands(lookupElementIds: List<RpcCompletionItemId>) {
    for (lookupElementId in lookupElementIds) {
      val result = itemStorage[lookupElementId] ?: continue
      val lookupElement = result.lookupElement ?: continue
      modCommandComputer.scheduleComputation(lookupElement, lookupElementId)
    }
  }

  private fun findEditor(): Editor? {
    // Returns null, after logging, when no editor matches the request's editorId; start then
    // reports failure.
    val editor = findEditorOrNull(request.editorId)
    if (editor == null) {
      bcLogger.info("Editor not found for request: $request")
    }
    return editor
  }
}
