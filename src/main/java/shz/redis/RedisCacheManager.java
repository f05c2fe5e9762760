package shz.redis;

import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

import shz.spring.BeanContainer;

/**
 * Redis缓存管理: builds the template from the spring.redis properties and hands out its service.
 */
public class RedisCacheManager {
    protected final RedisProperties properties;
    protected final RedisService service;

    public RedisCacheManager(RedisProperties properties) {
        this.properties = properties;
        this.service = new RedisService(template(properties.getDatabase()));
    }

    /**
     * A template on its own connection to the given database; keys and hash keys are strings,
     * values and hash values JSON.
     */
    protected final RedisTemplate<String, Object> template(int database) {
        var configuration = new RedisStandaloneConfiguration(properties.getHost(), properties.getPort());
        configuration.setDatabase(database);
        configuration.setUsername(properties.getUsername());
        configuration.setPassword(RedisPassword.of(properties.getPassword()));
        var client = LettuceClientConfiguration.builder();
        if (properties.getTimeout() != null) client.commandTimeout(properties.getTimeout());
        var factory = new LettuceConnectionFactory(configuration, client.build());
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
        return BeanContainer.get(RedisCacheManager.class).service.template();
    }
}
