/*
 * Suspends until a message event on the given channel maps to a non-null value, then returns that
 * value. The listener is parented to the receiver scope, and cancelling the caller cancels the
 * listener.
 */
package xyz.pelmeno.mirai.openai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.suspendCancellableCoroutine
import net.mamoe.mirai.event.EventChannel
import net.mamoe.mirai.event.EventPriority
import net.mamoe.mirai.event.Listener
import net.mamoe.mirai.event.ListeningStatus
import net.mamoe.mirai.event.events.MessageEvent

internal suspend fun <T : Any> CoroutineScope.nextMessageInScope(
    channel: EventChannel<MessageEvent>,
    priority: EventPriority,
    mapper: suspend (MessageEvent) -> T?
): T? = suspendCancellableCoroutine { cont ->
    var listener: Listener<MessageEvent>? = null
    listener = channel.parentScope(this)
        .subscribe<MessageEvent>(priority = priority) { event ->
            val mapped = runCatching { mapper(event) }

            // 映射结果为 null 时继续监听，映射失败时立即 resume
            if (mapped.isSuccess && mapped.getOrNull() == null) return@subscribe ListeningStatus.LISTENING

            try {
                // If the mapper throws, the caller resumes with that exception. The finally block
                // completes the listener even if resuming throws.
                cont.resumeWith(mapped)
            } finally {
                listener?.complete()
            }

            ListeningStatus.STOPPED
        }

    // When the caller is cancelled, the listener is cancelled with the same cause.
    cont.invokeOnCancellation {
        runCatching {
            listener.cancel("syncFromEvent outer scope cancelled", it)
        }
    }
}
