/*
 * Wires a chain of conditional beans: a RedisCacheManager from RedisProperties, the RedisService
 * it supplies, and the RedisTemplate that service supplies. Each is built only when the previous
 * bean exists and the application has not defined its own. A separate pair binds a Redisson Config
 * from properties and creates a RedissonClient from it. It also enables binding of JwtConfig
 * properties.
 */
package shz.redis;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;

import shz.jwt.JwtConfig;

@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(JwtConfig.class)
class RedisAutoConfiguration {

    /**
     * matchIfMissing turns the manager on by default; only spring.redis.enabled=false switches the
     * chain off, since the later beans require this one.
     */
    @Bean
    @ConditionalOnProperty(name = "spring.redis.enabled", havingValue = "true", matchIfMissing = true)
    @ConditionalOnBean(RedisProperties.class)
    @ConditionalOnMissingBean(RedisCacheManager.class)
    RedisCacheManager redisCacheManager(RedisProperties redisProperties) {
        return new RedisCacheManager(redisProperties);
    }

    @Bean
    @ConditionalOnBean(RedisCacheManager.class)
    @ConditionalOnMissingBean(RedisService.class)
    RedisService redisService(RedisCacheManager redisCacheManager) {
        return redisCacheManager.service();
    }

    @Bean
    @ConditionalOnBean(RedisService.class)
    @ConditionalOnMissingBean(RedisTemplate.class)
    RedisTemplate<String, Object> redisTemplate(RedisService redisService) {
        return redisService.template();
    }

    /**
     * The new Config's fields are filled from properties under spring.redis.redisson.config after
     * construction.
     */
    @Bean
    @ConditionalOnProperty(name = "spring.redis.redisson.enabled", havingValue = "true", matchIfMissing = true)
    @ConfigurationProperties(prefix = "spring.redis.redisson.config")
    @ConditionalOnMissingBean(Config.class)
    Config config() {
        return new Config();
    }

    /**
     * shutdown is called on the client when the context closes.
     */
    @Bean(destroyMethod = "shutdown")
    @ConditionalOnProperty(name = "spring.redis.redisson.enabled", havingValue = "true", matchIfMissing = true)
    @ConditionalOnBean(Config.class)
    @ConditionalOnMissingBean(RedissonClient.class)
    RedissonClient redissonClient(Config config) {
        return Redisson.create(config);
    }
}
