// Plain stand-in for the host platform's classes of this package.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

data class EditorId(val id: Int)

private val editors = ConcurrentHashMap<EditorId, Editor>()
private val nextId = AtomicInteger()

internal fun registerEditor(editor: Editor): EditorId = EditorId(nextId.incrementAndGet()).also { editors[it] = editor }

fun findEditorOrNull(id: EditorId): Editor? = editors[id]
