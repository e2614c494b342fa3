/*
 * Tests the Redis configuration by starting ExampleApplication against a live Redis under
 * different profiles and command-line properties. Most tests go through roundTrip, which writes
 * and reads back keys through the reactiveRedisTemplate bean, lets the test inspect the context,
 * and then closes it. One test compares what the template stores with the raw strings read through
 * ReactiveStringRedisTemplate. The last test checks that startup fails when datasource.redis.url
 * is absent.
 */
package world.iskra.common.redis

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.boot.runApplication
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory
import org.springframework.data.redis.core.ReactiveStringRedisTemplate

/** Runs against the real Redis that scripts/start-redis.sh starts. */
class IskraRedisConfigTest {

    data class Player(val name: String, val level: Int)

    /**
     * Points datasource.redis.url at port 1 on the loopback address; tests that pass it and still
     * round-trip show their profile connects elsewhere.
     */
    private val nowhere = "--datasource.redis.url=127.0.0.1:1"

    /**
     * Each key is stored as its own name, so a, b and c must each read back unchanged before check
     * runs on the still-open context.
     */
    private fun roundTrip(vararg args: String, check: (ConfigurableApplicationContext) -> Unit = {}) =
        runApplication<ExampleApplication>(*args).use { context ->
            val values = context.reactiveRedisTemplate().opsForValue()
            for (key in listOf("a", "b", "c")) {
                values.set(key, key).block()
                assertEquals(key, values.get(key).block())
            }
            check(context)
        }

    @Test
    fun `template writes JSON without type info under string keys and hash keys`() =
        runApplication<ExampleApplication>("--spring.profiles.active=local", nowhere).use { context ->
            val template = context.reactiveRedisTemplate()
            val strings = context.getBean(ReactiveStringRedisTemplate::class.java)
            // Redis is shared between runs, so both keys are cleared first to keep leftover values
            // from satisfying the assertions.
            strings.delete("player", "hash").block()
            template.opsForValue().set("player", Player("ann", 3)).block()
            template.opsForHash<String, Any>().put("hash", "player", Player("ann", 3)).block()
            val json = """{"name":"ann","level":3}"""
            assertEquals(json, strings.opsForValue().get("player").block())
            assertEquals(json, strings.opsForHash<String, String>().get("hash", "player").block())
            // Without type info, reading back yields a plain map rather than a Player, with level
            // as an Int.
            val fields = mapOf("name" to "ann", "level" to 3)
            assertEquals(fields, template.opsForValue().get("player").block())
            assertEquals(fields, template.opsForHash<String, Any>().get("hash", "player").block())
        }

    /**
     * The spring.data.redis.port=1 argument checks that the standard Spring port setting does not
     * redirect this profile away from the listed cluster nodes.
     */
    @Test
    fun `default profile uses the cluster from datasource redis url`() = roundTrip(
        "--datasource.redis.url=127.0.0.1:7000,127.0.0.1:7001", "--spring.data.redis.port=1"
    ) { context ->
        val factory = context.reactiveRedisTemplate().connectionFactory as LettuceConnectionFactory
        assertEquals(setOf(7000, 7001), factory.clusterConfiguration?.clusterNodes?.map { it.port }?.toSet())
    }

    @Test
    fun `local profile uses the standalone server on localhost 6379`() =
        roundTrip("--spring.profiles.active=local", nowhere, "--spring.data.redis.port=1")

    @Test
    fun `testbed profile runs over the application's own factory`() =
        roundTrip("--spring.profiles.active=testbed", nowhere) { context ->
            assertSame(context.getBean("redisConnectionFactory"), context.reactiveRedisTemplate().connectionFactory)
        }

    @Test
    fun `application does not start without datasource redis url`() {
        // The message naming the missing property is read from the cause of the thrown exception.
        val error = assertThrows<Exception> { runApplication<ExampleApplication>().close() }
        assertTrue("datasource.redis.url" in error.cause!!.message!!)
    }
}
