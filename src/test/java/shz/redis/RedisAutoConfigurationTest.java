/*
 * Checks that the Redis auto-configuration exposes one shared service and template against a live
 * Redis, and that turning both Redis flags off drops those beans.
 */
package shz.redis;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;

import shz.TestApp;

@SpringBootTest(classes = TestApp.class)
class RedisAutoConfigurationTest {
    @Autowired
    ApplicationContext context;

    @Test
    void beansWorkAgainstRedis() {
        // The RedisService bean is the manager's own service, not a second instance.
        assertThat(context.getBean(RedisService.class)).isSameAs(context.getBean(RedisCacheManager.class).service());
        assertThat(context.getBean("redisTemplate", RedisTemplate.class)).isNotNull();
        var service = context.getBean(RedisService.class);
        service.setEx("test:auto", "value", 10);
        assertThat(RedisCacheManager.getTemplate().opsForValue().get("test:auto")).isEqualTo("value");
        // Deleting through Redisson removes the key written through RedisService, so both reach
        // the same server and database.
        var bucket = context.getBean(RedissonClient.class).getBucket("test:auto");
        bucket.delete();
        assertThat(service.template().hasKey("test:auto")).isFalse();
    }

    @Test
    void redisDisabledLeavesTheChainOut() {
        // Runs only RedisAutoConfiguration with a bare RedisProperties bean, so nothing else can
        // supply the beans being checked.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(RedisAutoConfiguration.class))
                .withBean(RedisProperties.class)
                .withPropertyValues("spring.redis.enabled=false", "spring.redis.redisson.enabled=false")
                .run(context -> assertThat(context).doesNotHaveBean(RedisCacheManager.class).doesNotHaveBean(RedisService.class));
    }
}
