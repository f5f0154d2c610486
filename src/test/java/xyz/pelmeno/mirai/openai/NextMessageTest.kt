/*
 * Tests syncNextMessage and nextMessageInScope by broadcasting fake plain-text message events from
 * a bot that never logs in. Each wait starts UNDISPATCHED, so its listener is registered before
 * send broadcasts anything. The helpers testBot, send, question and messages are shared with the
 * example's main.
 */
package xyz.pelmeno.mirai.openai

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.mamoe.mirai.BotFactory
import net.mamoe.mirai.event.EventPriority.NORMAL
import net.mamoe.mirai.event.GlobalEventChannel
import net.mamoe.mirai.event.broadcast
import net.mamoe.mirai.event.events.AbstractMessageEvent
import net.mamoe.mirai.event.events.MessageEvent
import net.mamoe.mirai.message.data.PlainText
import net.mamoe.mirai.message.data.toMessageChain
import net.mamoe.mirai.utils.MiraiInternalApi

/** A bot that never logs in. */
internal val testBot by lazy {
    BotFactory.newBot(1L, "") {
        workingDir = File("target/bot")
        randomDeviceInfo()
        noBotLog()
        noNetworkLog()
    }
}

@OptIn(MiraiInternalApi::class)
internal class TextMessageEvent(text: String) : AbstractMessageEvent() {
    override val bot get() = testBot
    override val message = PlainText(text).toMessageChain()
    /**
     * These getters throw NotImplementedError if read; only bot and message are used here.
     */
    override val subject get() = TODO()
    override val sender get() = TODO()
    override val senderName get() = TODO()
    override val time get() = TODO()
}

internal suspend fun send(text: String) = TextMessageEvent(text).broadcast()

/** Maps `/ask <question>` to the question. */
internal fun question(event: MessageEvent): String? {
    val text = event.message.contentToString()
    // For example, "/ask what" gives "what". "hi" is left unchanged, so it gives null. "/ask "
    // leaves a blank string, which also gives null.
    return text.removePrefix("/ask ").takeIf { it != text && it.isNotBlank() }
}

/**
 * Passed as the channel to nextMessageInScope, so only message events reach its mapper.
 */
internal val messages = GlobalEventChannel.filterIsInstance(MessageEvent::class)

class NextMessageTest {
    // A broken job fails at the timeout instead of hanging.
    private fun test(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(5_000, block) }

    @Test
    fun syncNextMessageSkipsNullAndKeepsFirstMapping() = test {
        val answer = async(start = UNDISPATCHED) { syncNextMessage(NORMAL, ::question) }
        send("hi")
        send("/ask first")
        send("/ask second")
        // "hi" maps to null and is skipped; "second" arrives after the first mapping and must not
        // replace it.
        assertEquals("first", answer.await())
    }

    @Test
    fun nextMessageInScopeSkipsNull() = test {
        val answer = async(start = UNDISPATCHED) { nextMessageInScope(messages, NORMAL, ::question) }
        // A blank question maps to null, so this message must not complete the wait.
        send("/ask ")
        send("/ask what")
        assertEquals("what", answer.await())
    }

    @Test
    fun mapperExceptionReachesCaller() = test {
        val failures = listOf(
            async(start = UNDISPATCHED) { assertFailsWith<IllegalStateException> { syncNextMessage(NORMAL) { error("boom") } } },
            async(start = UNDISPATCHED) {
                assertFailsWith<IllegalStateException> { nextMessageInScope(messages, NORMAL) { error("boom") } }
            },
        )
        // One broadcast reaches both listeners, and each mapper throws.
        send("hi")
        failures.awaitAll().forEach { assertEquals("boom", it.message) }
    }

    @Test
    fun cancelledWaitLeavesOuterScopeWithoutListener() = test {
        var calls = 0
        launch(start = UNDISPATCHED) {
            // Uses the outer test scope, which outlives this job, so a listener left there after
            // cancelling would still count the late message.
            this@test.nextMessageInScope(messages, NORMAL) { calls++; null }
        }.cancelAndJoin()
        send("late")
        assertEquals(0, calls)
    }
}
