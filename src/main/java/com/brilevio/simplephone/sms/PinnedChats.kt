package com.brilevio.simplephone.sms

import android.content.Context

/** Thread ids the user pinned to the top of the conversation list, kept in preferences. */
class PinnedChats(context: Context) {
    private val prefs = context.getSharedPreferences("pinned_chats", Context.MODE_PRIVATE)

    fun ids(): Set<Long> = prefs.getStringSet(KEY, emptySet()).orEmpty().mapNotNull { it.toLongOrNull() }.toSet()

    /** Flips [threadId]'s pin and returns whether it is pinned now. */
    fun toggle(threadId: Long): Boolean {
        val pinned = threadId !in ids()
        set(listOf(threadId), pinned)
        return pinned
    }

    fun set(threadIds: Collection<Long>, pinned: Boolean) {
        val ids = if (pinned) ids() + threadIds else ids() - threadIds.toSet()
        prefs.edit().putStringSet(KEY, ids.map { it.toString() }.toSet()).apply()
    }

    private companion object {
        const val KEY = "thread_ids"
    }
}
