/*
 * Builds the reactive Redis template the application uses, backed by a Lettuce connection factory
 * that the active profile chooses. Outside the local and testbed profiles it connects to a Redis
 * cluster; under local it connects to one standalone server; under testbed neither factory here is
 * registered. The template stores keys and hash keys as plain strings and stores values and hash
 * values as JSON, using one Kotlin-aware ObjectMapper.
 */
package world.iskra.common.redis.config

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.lettuce.core.SocketOptions
import io.lettuce.core.TimeoutOptions
import io.lettuce.core.cluster.ClusterClientOptions
import io.lettuce.core.cluster.ClusterTopologyRefreshOptions
import java.time.Duration
import mu.KLogging
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Primary
import org.springframework.context.annotation.Profile
import org.springframework.data.redis.connection.ReactiveRedisConnectionFactory
import org.springframework.data.redis.connection.RedisClusterConfiguration
import org.springframework.data.redis.connection.RedisStandaloneConfiguration
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory
import org.springframework.data.redis.core.ReactiveRedisTemplate
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer
import org.springframework.data.redis.serializer.RedisSerializationContext
import org.springframework.data.redis.serializer.StringRedisSerializer

@Configuration
class IskraRedisConfig(
    @Value("\${datasource.redis.url}")
    private val clusterNodes: List<String>
) {

    @Primary
    @Bean
    fun reactiveRedisTemplate(lettuceConnectionFactory: ReactiveRedisConnectionFactory): ReactiveRedisTemplate<String, Any> {
        val stringSerializer = StringRedisSerializer()
        // The target type is Any, so JSON carries no type information: reads come back as maps,
        // lists and scalars, not the original classes.
        val jackson2JsonRedisSerializer =
            Jackson2JsonRedisSerializer(Any::class.java)
        // Uses the companion's mapper so Kotlin data classes serialize through their constructors.
        jackson2JsonRedisSerializer.setObjectMapper(objectMapper)

        val serializationContext =
            RedisSerializationContext.newSerializationContext<String, Any>()
                .key(stringSerializer)
                .hashKey(stringSerializer)
                .value(jackson2JsonRedisSerializer)
                .hashValue(jackson2JsonRedisSerializer)
                .build()

        return ReactiveRedisTemplate(lettuceConnectionFactory, serializationContext)
    }

    @Profile("!local & !testbed")
    @Primary
    @Bean
    fun lettuceConnectionFactory(): ReactiveRedisConnectionFactory {
        logger.info { "[iskra-redis-common] redis url : $clusterNodes" }
        // Starts from the listed seed nodes; Lettuce finds the rest of the topology from them.
        val redisClusterConfiguration = RedisClusterConfiguration(clusterNodes)

        // Refresh the cluster topology periodically and on adaptive triggers
        val topologyRefreshOptions = ClusterTopologyRefreshOptions.builder()
            .enablePeriodicRefresh(Duration.ofMinutes(5))
            .enableAllAdaptiveRefreshTriggers()
            .adaptiveRefreshTriggersTimeout(Duration.ofSeconds(30))
            .build()

        // Allows 5 seconds to open a socket, and also applies a 5 second timeout to commands.
        val clientOptions = ClusterClientOptions.builder()
            .socketOptions(
                SocketOptions.builder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .build()
            )
            .timeoutOptions(TimeoutOptions.enabled(Duration.ofSeconds(5)))
            .topologyRefreshOptions(topologyRefreshOptions)
            .build()

        // The 2 second command timeout applies to each Redis command this factory issues.
        val clientConfig =
            LettuceClientConfiguration.builder().commandTimeout(Duration.ofSeconds(2)).clientOptions(clientOptions).build()
        return LettuceConnectionFactory(redisClusterConfiguration, clientConfig)
    }

    @Profile("local")
    @Primary
    @Bean
    fun lettuceConnectionFactoryLocal(): ReactiveRedisConnectionFactory {
        // With no host or port set, this uses the library defaults of localhost and port 6379.
        val redisStandaloneConfiguration = RedisStandaloneConfiguration()
        val clientConfig = LettuceClientConfiguration.builder().commandTimeout(Duration.ofSeconds(2)).build()
        return LettuceConnectionFactory(redisStandaloneConfiguration, clientConfig)
    }

    companion object: KLogging() {
        private val objectMapper = ObjectMapper().registerKotlinModule()
    }
}
