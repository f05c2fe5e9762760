/*
 * Keeps verification values in Redis for the generic verify handler. The constructor registers a
 * BeanContainer callback that later fills template, so template stays null until that callback
 * runs and put, get and delete rely on it having run first.
 */
package shz.cache.redis;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;

import shz.core.verify.AbstractGenerateVerifyHandler;
import shz.core.verify.VerifyParam;
import shz.redis.RedisCacheManager;
import shz.spring.BeanContainer;

/**
 * redis 验证码生成器
 */
public abstract class AbstractRedisGenerateVerifyHandler<T extends VerifyParam<String, Object>>
        extends AbstractGenerateVerifyHandler<String, Object, T> {
    protected RedisTemplate<String, Object> template;

    protected AbstractRedisGenerateVerifyHandler() {
        setTemplate();
    }

    /**
     * Subclasses may override this to obtain the template another way; it is called from the
     * constructor.
     */
    protected void setTemplate() {
        // 由 BeanContainer 回调时再设置 template
        BeanContainer.set(bf -> template = RedisCacheManager.getTemplate());
    }

    @Override
    protected final void put(String key, Object value, long expireTimestamp) {
        // expireTimestamp is handed to Redis as a time-to-live in milliseconds.
        template.opsForValue().set(key, value, expireTimestamp, TimeUnit.MILLISECONDS);
    }

    @Override
    protected final Object get(String key) {
        return template.opsForValue().get(key);
    }

    @Override
    protected final void delete(String key) {
        template.delete(key);
    }

}
