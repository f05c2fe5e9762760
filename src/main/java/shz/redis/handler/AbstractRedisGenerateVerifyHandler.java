/*
 * Backs AbstractGenerateVerifyHandler with Redis string values: put writes with an expiry, get
 * reads, delete removes, and the template is assigned through a BeanContainer callback.
 */
package shz.redis.handler;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;

import shz.core.verify.AbstractGenerateVerifyHandler;
import shz.core.verify.VerifyParam;
import shz.redis.RedisCacheManager;
import shz.spring.BeanContainer;

/**
 * <p>基于Redis存储的生成与校验</p>
 * */
public abstract class AbstractRedisGenerateVerifyHandler<T extends VerifyParam<String, Object>> extends AbstractGenerateVerifyHandler<String, Object, T> {
	
	{
		BeanContainer.set(__->template = RedisCacheManager.getTemplate());
	}
	
	protected RedisTemplate<String, Object> template;
	
	@Override
	protected final void put(String key, Object value, long expireTimestamp) {
		// Redis treats this argument as a relative timeout in milliseconds, so 60000 keeps the key
		// for one minute from now.
		template.opsForValue().set(key, value, expireTimestamp, TimeUnit.MILLISECONDS);
	}
	
	@Override
	protected final Object get(String key) {
		// Redis drops expired keys itself.
		return template.opsForValue().get(key);
	}
	
	@Override
	protected final void delete(String key) {
		template.delete(key);
	}
	
}
