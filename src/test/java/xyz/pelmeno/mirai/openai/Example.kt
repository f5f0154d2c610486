package xyz.pelmeno.mirai.openai

import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import net.mamoe.mirai.event.EventPriority.NORMAL

/** Each argument arrives as a message: waits for `/ask <question>`, then for the next message, its answer. */
fun main(args: Array<String>) = runBlocking {
    val texts = args.iterator()

    // Sends the next argument until wait returns; null when they run out first.
    suspend fun <T : Any> sendUntil(wait: suspend () -> T?): T? {
        // Starts wait eagerly so its listener is in place before the first message is sent.
        val result = async(start = UNDISPATCHED) { wait() }
        while (result.isActive && texts.hasNext()) {
            send(texts.next())
            // Lets a resumed wait finish before the next message goes out.
            yield()
        }
        result.cancel()
        // Cancelling a job that has already finished does nothing, so a value that was found is
        // still returned.
        return if (result.isCancelled) null else result.await()
    }

    sendUntil { syncNextMessage(NORMAL, ::question) }?.let { println("question: $it") }
    sendUntil { nextMessageInScope(messages, NORMAL) { it.message.contentToString() } }?.let { println("answer: $it") }
    testBot.close()
}
