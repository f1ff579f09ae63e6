package com.brivofen.billing

import com.brivofen.data.review.ReviewPromptPolicy
import com.brivofen.testGraph
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The tests run in order on one program's preferences. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ReviewPromptTest {
    private val graph = testGraph()
    private val store = graph.reviewPromptStore
    private val day = 24 * 60 * 60 * 1000L

    @Test
    @Order(1)
    fun `the first successful connection makes the first milestone due`() = runBlocking {
        val record = store.recordSuccessfulConnection(connectedAtMillis = 1_000)!!
        assertEquals(1, ReviewPromptPolicy.dueMilestone(record, nowMillis = 2_000))
        // The same connection is counted once.
        assertNull(store.recordSuccessfulConnection(connectedAtMillis = 1_000))
    }

    @Test
    @Order(2)
    fun `a spent milestone waits for the next one and for sixty days`() = runBlocking {
        store.markPrompted(nowMillis = day, milestone = 1)
        repeat(8) { store.recordSuccessfulConnection(connectedAtMillis = 10_000L + it) }
        assertNull(ReviewPromptPolicy.dueMilestone(store.record(), nowMillis = 90 * day))
        store.recordSuccessfulConnection(connectedAtMillis = 20_000)
        assertNull(ReviewPromptPolicy.dueMilestone(store.record(), nowMillis = 60 * day))
        assertEquals(10, ReviewPromptPolicy.dueMilestone(store.record(), nowMillis = 61 * day))
    }

    @AfterAll
    fun stop() = graph.close()
}
