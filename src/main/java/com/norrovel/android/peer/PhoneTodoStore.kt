/*
 * Keeps to-do items as one JSON array string in private shared preferences and applies action
 * requests to them. Each execute call loads the whole list, changes it in memory, writes it all
 * back and returns a PhoneActionResult; being synchronized, two calls on one store cannot
 * interleave their read and write.
 */
package com.norrovel.android.peer

import android.content.Context
import org.json.JSONArray
import java.util.UUID

class PhoneTodoStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)

    @Synchronized
    fun execute(request: PhoneActionRequest): PhoneActionResult {
        val items = read().toMutableList()
        val now = System.currentTimeMillis()
        return when (request.action) {
            "todo.create" -> {
                // requireNotNull throws IllegalArgumentException when the request has no title.
                val item = PhoneTodo(
                    id = UUID.randomUUID().toString(),
                    title = requireNotNull(request.title),
                    notes = request.notes,
                    dueAt = request.dueAt,
                    createdAt = now,
                    updatedAt = now
                )
                items += item
                write(items)
                PhoneActionResult(request.actionId, request.action, "completed", "已记录待办：${item.title}", item.toMap())
            }
            "todo.list" -> PhoneActionResult(
                request.actionId,
                request.action,
                "completed",
                "已读取 ${items.size} 条待办",
                mapOf("todos" to items.sortedByDescending { it.updatedAt }.take(50).map { it.toMap() })
            )
            "todo.update" -> {
                val index = items.indexOfFirst { it.id == request.todoId }
                require(index >= 0) { "待办不存在" }
                val current = items[index]
                // A null request field keeps the current value, so update cannot clear notes or
                // dueAt, and completed is left as it was.
                val updated = current.copy(
                    title = request.title ?: current.title,
                    notes = request.notes ?: current.notes,
                    dueAt = request.dueAt ?: current.dueAt,
                    updatedAt = now
                )
                items[index] = updated
                write(items)
                PhoneActionResult(request.actionId, request.action, "completed", "已更新待办：${updated.title}", updated.toMap())
            }
            "todo.complete" -> {
                val index = items.indexOfFirst { it.id == request.todoId }
                require(index >= 0) { "待办不存在" }
                val updated = items[index].copy(completed = true, updatedAt = now)
                items[index] = updated
                write(items)
                PhoneActionResult(request.actionId, request.action, "completed", "已完成待办：${updated.title}", updated.toMap())
            }
            "todo.delete" -> {
                // The item is found first so its title can go into the message; removeAll then
                // drops every entry with that id.
                val item = items.firstOrNull { it.id == request.todoId } ?: error("待办不存在")
                items.removeAll { it.id == request.todoId }
                write(items)
                PhoneActionResult(request.actionId, request.action, "completed", "已删除待办：${item.title}")
            }
            else -> error("unsupported to-do action")
        }
    }

    private fun read(): List<PhoneTodo> {
        // A missing key, or a string that is not a JSON array, yields an empty list; skipped
        // entries are never written back, so the next change erases them.
        val raw = preferences.getString(KEY, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            // Entries that fail to parse are skipped rather than failing the whole list
            (0 until array.length()).mapNotNull { index ->
                runCatching { PhoneTodo.fromJson(array.getJSONObject(index)) }.getOrNull()
            }
        }.getOrDefault(emptyList())
    }

    private fun write(items: List<PhoneTodo>) {
        // apply updates the in-memory preferences at once and saves to disk asynchronously.
        preferences.edit().putString(KEY, JSONArray(items.map { it.toJson() }).toString()).apply()
    }

    private companion object {
        const val STORE = "phone_todos"
        const val KEY = "todos"
    }
}
