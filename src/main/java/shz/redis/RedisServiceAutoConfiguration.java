/*
 * Builds a RedisService from Redis properties and an optional RedisTemplate, wraps it in a method
 * interceptor, and attaches that interceptor to methods annotated with RedisCacheable through an
 * AspectJ pointcut advisor. Each bean is conditional, so the advisor needs the advice bean, which
 * in turn needs a RedisService bean. It also supplies a JwtConfig bound to jwt properties when
 * none exists.
 */
package shz.redis;

import org.aopalliance.aop.Advice;
import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;

import shz.PRException;
import shz.jwt.JwtConfig;

@Configuration(proxyBeanMethods = false)
class RedisServiceAutoConfiguration {

    /**
     * Stays null when no matching RedisTemplate bean exists, and is then passed to RedisService as
     * null.
     */
    @Autowired(required = false)
    RedisTemplate<String, Object> template;

    @Bean
    @ConditionalOnProperty(name = "redis-service.enabled", havingValue = "true", matchIfMissing = true)
    @ConditionalOnBean(RedisProperties.class)
    @ConditionalOnMissingBean(RedisService.class)
    RedisService redisService(RedisProperties redisProperties,
                              @Value("${redis-service.null-key-expire-seconds:300}") int nullKeyExpireSeconds) {
        // The anonymous subclass returns the configured value, which is 300 when the property is
        // absent.
        return new RedisService(redisProperties, template) {
            @Override
            protected final int nullKeyExpireSeconds() {
                return nullKeyExpireSeconds;
            }
        };
    }

    @Bean("redisCacheAdvice")
    @ConditionalOnBean(RedisService.class)
    Advice redisCacheAdvice(RedisService redisService) {
        // RedisService.execute receives the method, its arguments and a callback that runs the
        // real method; the callback ignores its own parameter and proceeds with the original
        // invocation arguments.
        return (MethodInterceptor) invocation -> redisService.execute(invocation.getMethod(), invocation.getArguments(), args -> {
            try {
                return invocation.proceed();
            } catch (Throwable t) {
                // proceed declares Throwable, which the lambda cannot rethrow, so PRException.of
                // wraps it.
                throw PRException.of(t);
            }
        });
    }

    @Bean("redisCacheAdvisor")
    @ConditionalOnBean(name = "redisCacheAdvice")
    Advisor redisCacheAdvisor(@Qualifier("redisCacheAdvice") Advice redisCacheAdvice) {
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // Matches only methods that carry the annotation directly.
        pointcut.setExpression("@annotation(shz.cache.redis.RedisCacheable)");
        return new DefaultPointcutAdvisor(pointcut, redisCacheAdvice);
    }

    @Bean
    @ConditionalOnProperty(name = "jwt.enabled", havingValue = "true", matchIfMissing = true)
    @ConfigurationProperties(prefix = "jwt", ignoreInvalidFields = true, ignoreUnknownFields = false)
    @ConditionalOnMissingBean(JwtConfig.class)
    JwtConfig jwtConfig() {
        return new JwtConfig();
    }
}
