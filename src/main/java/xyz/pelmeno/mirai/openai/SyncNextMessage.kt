/*
 * Waits for the next message event on the global channel that the mapper turns into a non-null
 * value, and returns it. The listener's parent is a coroutineScope opened for this call, so no
 * caller scope is needed.
 */
package xyz.pelmeno.mirai.openai

import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import net.mamoe.mirai.event.EventPriority
import net.mamoe.mirai.event.GlobalEventChannel
import net.mamoe.mirai.event.Listener
import net.mamoe.mirai.event.ListeningStatus
import net.mamoe.mirai.event.events.MessageEvent

internal suspend fun <T : Any> syncNextMessage(
    priority: EventPriority,
    mapper: suspend (MessageEvent) -> T?
): T? = coroutineScope {
    // A null mapping keeps listening. Any other outcome, including a thrown exception, resumes the
    // caller once and stops the listener.
    suspendCancellableCoroutine { cont ->
        var listener: Listener<MessageEvent>? = null
        listener = GlobalEventChannel.parentScope(this)
            .subscribe<MessageEvent>(priority = priority) { event ->
                val mapped = runCatching { mapper(event) }

                // 映射结果为 null 时继续监听，映射失败时立即 resume
                if (mapped.isSuccess && mapped.getOrNull() == null) return@subscribe ListeningStatus.LISTENING

                try {
                    cont.resumeWith(mapped)
                } finally {
                    // Runs in finally so that the listener is completed even if resumeWith throws.
                    listener?.complete()
                }

                ListeningStatus.STOPPED
            }

        cont.invokeOnCancellation {
            runCatching {
                listener.cancel("syncFromEvent outer scope cancelled", it)
            }
        }
    }
}
