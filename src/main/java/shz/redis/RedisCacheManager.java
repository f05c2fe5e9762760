/*
 * Builds Redis templates from the Spring Boot Redis properties and runs read-through cache calls
 * around method bodies. The constructor makes one service for the configured database; execute
 * uses it, or a per-database service made on first use. It then either runs the body and deletes
 * keys, or reads the entry; on a miss one caller loads it under a lock key while others poll. read
 * and store share one view of each operation (plain value, hash field, list or set), and the MISS
 * sentinel tells a cached null from an absent key.
 */
package shz.redis;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

import shz.spring.BeanContainer;

/**
 * Redis缓存管理: builds the template from the spring.redis properties and hands out its service.
 */
public class RedisCacheManager {
    protected final RedisProperties properties;
    /**
     * Service on properties.getDatabase(); service(), getTemplate() and any call whose db is below
     * 0 use it.
     */
    protected final RedisService service;
    /**
     * The services of the databases that cache calls name, made once each.
     */
    protected final Map<Integer, RedisService> dbServices = new ConcurrentHashMap<>();
    /**
     * What a read gives when the entry is absent; a cached null reads as null.
     */
    private static final Object MISS = new Object();

    public RedisCacheManager(RedisProperties properties) {
        this.properties = properties;
        this.service = new RedisService(template(properties.getDatabase()));
    }

    /**
     * A template on its own connection to the given database; keys and hash keys are strings,
     * values and hash values JSON.
     */
    protected final RedisTemplate<String, Object> template(int database) {
        // Each call makes a new Lettuce connection factory, so every database gets its own
        // connection; username, password and command timeout come from the same properties.
        var configuration = new RedisStandaloneConfiguration(properties.getHost(), properties.getPort());
        configuration.setDatabase(database);
        configuration.setUsername(properties.getUsername());
        configuration.setPassword(RedisPassword.of(properties.getPassword()));
        var client = LettuceClientConfiguration.builder();
        if (properties.getTimeout() != null) client.commandTimeout(properties.getTimeout());
        var factory = new LettuceConnectionFactory(configuration, client.build());
        // Both objects are built outside the Spring container, so they must be initialised here
        // before the template can run commands.
        factory.afterPropertiesSet();
        var template = new RedisTemplate<String, Object>();
        template.setConnectionFactory(factory);
        template.setKeySerializer(RedisSerializer.string());
        template.setHashKeySerializer(RedisSerializer.string());
        template.setValueSerializer(new GenericFastJson2RedisSerializer());
        template.setHashValueSerializer(new GenericFastJson2RedisSerializer());
        template.afterPropertiesSet();
        return template;
    }

    public final RedisService service() {
        return service;
    }

    /**
     * The template of the RedisCacheManager bean.
     */
    public static RedisTemplate<String, Object> getTemplate() {
        // Looks the bean up on each call, so the RedisCacheManager bean must exist; the result is
        // always the default database's template.
        return BeanContainer.get(RedisCacheManager.class).service.template();
    }

    /**
     * Runs a cache call that the annotation processor wrote around a method's body.
     */
    @SuppressWarnings("unchecked")
    public <T> T execute(RedisCacheParam param, Supplier<T> body) {
        // A db of 0 or more picks that database's service, built once and kept in dbServices; for
        // example db = 1 builds a template on database 1 the first time and reuses it afterwards.
        var redis = param.getDb() > -1 ? dbServices.computeIfAbsent(param.getDb(), db -> new RedisService(template(db))) : service;
        var template = redis.template();
        var key = param.getKey();
        if (param.getOperate() instanceof DelJco) {
            // The body runs before the delete, so if it throws no key is removed; HDEL removes one
            // hash field, any other delete removes the key plus the extra keys.
            T result = body.get();
            if (param.getOperate() == DelJco.HDEL) template.opsForHash().delete(key, param.getHashKey());
            else {
                redis.del(key);
                if (param.getKeys() != null) redis.del(param.getKeys());
            }
            return result;
        }
        var cached = read(redis, param);
        if (cached != MISS) {
            // On a hit the expiry restarts only when time - ttl, the part already used, reaches
            // ttlRefreshMillis: with 10 s and 1000 ms, 9500 ms left gives 500 and no restart,
            // while 5000 ms left gives 5000 and a restart to 10 s. Cached nulls, no expiry and a
            // ttl of 0 or less never restart.
            long ttl, time = param.getUnit().toMillis(param.getTime());
            if (cached != null && param.getTtlRefreshMillis() > 0 && time > 0 && (ttl = redis.ttlMills(key)) > 0
                    && time - ttl >= param.getTtlRefreshMillis()) {
                template.expire(key, param.getTime(), param.getUnit());
            }
            return (T) cached;
        }
        // One caller loads the entry under a lock beside it; the others wait for it up to timeoutMillis.
        var lock = "LOCK:" + key + (param.getOperate() == GetJco.HGET ? ":" + param.getHashKey() : "");
        // The lock expires after timeoutMillis; the holder reads again because another caller may
        // have stored the entry between the first read and the lock, and finally drops the lock
        // even when the body throws.
        if (redis.setNxPx(lock, 1, param.getTimeoutMillis())) {
            try {
                cached = read(redis, param);
                return cached != MISS ? (T) cached : store(redis, param, body.get());
            } finally {
                redis.del(lock);
            }
        }
        long deadline = System.currentTimeMillis() + param.getTimeoutMillis();
        // Polls every 10 ms until the entry appears or timeoutMillis passes; an interrupt restores
        // the thread's flag and stops waiting. If nothing came, this caller runs the body and
        // stores the result without the lock.
        while ((cached = read(redis, param)) == MISS && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return cached != MISS ? (T) cached : store(redis, param, body.get());
    }

    public void execute(RedisCacheParam param, Consumer<Void> body) {
        // Adapts a body with no result; its null goes through the same hit, lock and store steps.
        execute(param, () -> {
            body.accept(null);
            return null;
        });
    }

    private static Object read(RedisService redis, RedisCacheParam param) {
        var template = redis.template();
        var key = param.getKey();
        Object value;
        // Any non-delete operation must be a GetJco, or this cast throws ClassCastException.
        switch ((GetJco) param.getOperate()) {
            case GET:
                // The raw reply tells an absent key from a cached null.
                var raw = template.execute((RedisCallback<byte[]>) conn -> conn.get(redis.serializeKey(key)));
                return raw == null ? MISS : redis.deserializeValue(raw);
            case HGET:
                value = template.opsForHash().get(key, param.getHashKey());
                // An absent field and a null field both read as a miss; store never writes a null
                // field.
                return value == null ? MISS : value;
            case LRANGE:
                value = template.opsForList().range(key, 0L, -1L);
                break;
            default:
                value = template.opsForSet().members(key);
        }
        // An empty list or set reads as a miss, so an empty result is loaded again on every call.
        return value == null || ((Collection<?>) value).isEmpty() ? MISS : value;
    }

    private static <T> T store(RedisService redis, RedisCacheParam param, T result) {
        var template = redis.template();
        var key = param.getKey();
        var operate = (GetJco) param.getOperate();
        if (operate == GetJco.GET) {
            // A null result is kept for nullKeySeconds so repeated misses skip the body; other
            // values expire after time in unit, as milliseconds, or never when time is 0 or less.
            if (result == null) redis.setEx(key, null, param.getNullKeySeconds());
            else if (param.getTime() > 0) redis.setPx(key, result, param.getUnit().toMillis(param.getTime()));
            else redis.set(key, result);
            return result;
        }
        if (operate == GetJco.HGET) {
            if (result == null) return result;
            // The expiry set below covers the whole hash and restarts each time a field is stored.
            template.opsForHash().put(key, param.getHashKey(), result);
        } else {
            // Null, non-collection and empty results are returned unstored, matching read's
            // empty-is-miss rule.
            if (!(result instanceof Collection<?> values) || values.isEmpty()) return result;
            if (operate == GetJco.LRANGE) template.opsForList().rightPushAll(key, values.toArray());
            else template.opsForSet().add(key, values.toArray());
        }
        if (param.getTime() > 0) template.expire(key, param.getTime(), param.getUnit());
        return result;
    }
}
