/*
 * Gives verification managers string-valued put-with-expiry, get and delete over a RedisTemplate.
 * The template is either passed in, or, with the no-argument constructor, assigned from
 * RedisCacheManager by a callback handed to BeanContainer, so the field stays null until that
 * callback runs.
 */
package shz.redis;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;

import shz.core.Help;
import shz.core.verify.AbstractVerifyManager;
import shz.core.verify.Verifiable;
import shz.spring.BeanContainer;

/**
 * 认证管理 类。
 *
 * @see RedisTemplate
 * @see RedisCacheManager
 */
public abstract class RedisVerifyManager<T extends Verifiable> extends AbstractVerifyManager<T> {
    protected RedisTemplate<String, Object> template;

    protected RedisVerifyManager(RedisTemplate<String, Object> template) {
        this.template = template;
    }

    protected RedisVerifyManager() {
        BeanContainer.set(() -> template = RedisCacheManager.getTemplate());
    }

    protected final void put(String key, String value, int expireSeconds) {
        // The entry expires on its own after expireSeconds seconds.
        template.opsForValue().set(key, value, expireSeconds, TimeUnit.SECONDS);
    }

    protected final String get(String key) {
        // The stored value is passed through Help.toString, so callers receive a String whatever
        // object was stored.
        return Help.toString(template.opsForValue().get(key));
    }

    protected final void delete(String key) {
        template.delete(key);
    }
}
