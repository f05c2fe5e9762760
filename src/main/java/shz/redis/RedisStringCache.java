/*
 * Provides a string-keyed cache backed by Redis through a Spring RedisTemplate, which is set by a
 * callback the constructor registers with BeanContainer. Reads and writes use Redis value
 * operations, size scans every key, and clear always throws.
 */
package shz.redis;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;

import shz.PRException;
import shz.cache.Cache;
import shz.msg.ServerFailure;
import shz.spring.BeanContainer;

/**
 * 基于Redis的获取、保存的缓存实现
 */
public final class RedisStringCache implements Cache<String, Object> {
    private RedisTemplate<String, Object> template;

    public RedisStringCache() {
        BeanContainer.set(container -> template = RedisService.template());
    }

    @Override
    public Object get(String key) {
        return template.opsForValue().get(key);
    }

    @Override
    public Object get(String key, long expireTimestamp) {
        return template.opsForValue().get(key);
    }

    @Override
    public void put(String key, Object val) {
        template.opsForValue().set(key, val);
    }

    @Override
    public void put(String key, Object val, long expireTimestamp) {
        // The expiry argument is passed as a time-to-live in milliseconds, so 5000 makes the key
        // expire five seconds after this write.
        template.opsForValue().set(key, val, expireTimestamp, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean containsKey(String key) {
        Boolean hasKey = template.hasKey(key);
        // A null reply from hasKey is reported as absent.
        return hasKey != null && hasKey;
    }

    public int size() {
        Integer size = template.execute(conn -> {
            int count = 0;
            // The SCAN matches every key; COUNT 100 only sizes each batch, and each key returned
            // adds one.
            try (Cursor<byte[]> cursor = conn.scan(ScanOptions.scanOptions().match("*").count(100).build())) {
                while (cursor.hasNext()) {
                    cursor.next();
                    count++;
                }
            }

            return count;
        });

        // A null result from execute becomes 0.
        return size != null ? size : 0;
    }

    @Override
    public void delete(String key) {
        template.delete(key);
    }

    public void delete(Set<String> keys) {
        template.delete(keys);
    }

    // 无法清空缓存
    public void clear() {
        throw PRException.of(ServerFailure.UnsupportedOperationException);
    }
}
