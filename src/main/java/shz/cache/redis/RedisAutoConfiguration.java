/*
 * Registers Redis beans as a chain. RedisProperties yields a RedisCacheManager, that manager's
 * service field becomes the RedisService bean, and the service's template field becomes the
 * RedisTemplate bean. Separately, a Redisson Config is bound from the cache.redis.redisson.config
 * properties and turned into a RedissonClient. Each of the five beans backs off when the
 * application already defines one of its type.
 */
package shz.cache.redis;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * redis 自动装配
 */
@Configuration(proxyBeanMethods = false)
class RedisAutoConfiguration {

    @Bean
    @ConditionalOnBean(RedisProperties.class)
    @ConditionalOnMissingBean(RedisCacheManager.class)
    RedisCacheManager redisCacheManager(RedisProperties redisProperties) {
        return new RedisCacheManager(redisProperties);
    }

    @Bean
    @ConditionalOnBean(RedisCacheManager.class)
    @ConditionalOnMissingBean(RedisService.class)
    RedisService redisService(RedisCacheManager redisCacheManager) {
        // No new instance is built here; the bean is the object the manager already holds.
        return redisCacheManager.service;
    }

    @Bean
    @ConditionalOnBean(RedisService.class)
    @ConditionalOnMissingBean(RedisTemplate.class)
    RedisTemplate<String, Object> redisTemplate(RedisService redisService) {
        return redisService.template;
    }

    /**
     * Created when cache.redis.redisson.enabled is absent or equals true. Any other value drops
     * the Config and, through ConditionalOnBean, the RedissonClient too.
     */
    @Bean
    @ConditionalOnProperty(name = "cache.redis.redisson.enabled", havingValue = "true", matchIfMissing = true)
    @ConfigurationProperties("cache.redis.redisson.config")
    @ConditionalOnMissingBean(Config.class)
    Config config() {
        return new Config();
    }

    /**
     * The context calls shutdown on the client when it closes.
     */
    @Bean(destroyMethod = "shutdown")
    @ConditionalOnBean(Config.class)
    @ConditionalOnMissingBean(RedissonClient.class)
    RedissonClient redissonClient(Config config) {
        return Redisson.create(config);
    }


}
