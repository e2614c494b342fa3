/*
 * Boots the Spring application with the command-line arguments, then stores each plain key=value
 * argument in Redis through the template bean and prints the value read back.
 */
package world.iskra.common.redis

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.context.ApplicationContext
import org.springframework.data.redis.core.ReactiveRedisTemplate

/** The example host: writes each `key=value` argument through `reactiveRedisTemplate` and prints it read back. */
@SpringBootApplication
class ExampleApplication

@Suppress("UNCHECKED_CAST")
fun ApplicationContext.reactiveRedisTemplate() = getBean("reactiveRedisTemplate") as ReactiveRedisTemplate<String, Any>

fun main(args: Array<String>) {
    runApplication<ExampleApplication>(*args).use { context ->
        val values = context.reactiveRedisTemplate().opsForValue()
        // Arguments starting with -- are Spring properties and are skipped; limit = 2 keeps later
        // '=' signs in the value, so a=b=c stores b=c under a.
        for ((key, value) in args.filter { !it.startsWith("--") && '=' in it }.map { it.split('=', limit = 2) }) {
            values.set(key, value).block()
            println("$key=${values.get(key).block()}")
        }
    }
}
