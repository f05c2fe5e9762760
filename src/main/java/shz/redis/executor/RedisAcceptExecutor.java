/*
 * Queues items in a Redis list and drains them through the AcceptExecutor loop: push appends to
 * the list's right end and calls awaken, acceptable reports whether the list is non-empty, and
 * consumer pops from the left, so items are handled in push order, and hands each one to
 * consumer0. The template is assigned in a callback registered with BeanContainer.
 */
package shz.redis.executor;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

import shz.Validator;
import shz.accept.AcceptExecutor;
import shz.redis.RedisService;
import shz.spring.BeanContainer;

/**
 * 可落实consumer信息到redis
 * */
public abstract class RedisAcceptExecutor<D> extends AcceptExecutor<Void> {
	
	protected RedisTemplate<String, Object> template;
	
	protected final String redisKey;
	
	protected final Logger log = LoggerFactory.getLogger(getClass());
	
	{
		// The list key comes from the simple class name, so two subclasses with the same simple
		// name share one list.
		redisKey = "LIST_" + getClass().getSimpleName();
		BeanContainer.set(__->template = RedisService.template());
	}
	
	protected RedisAcceptExecutor(String threadName) {
		super(threadName);
	}
	
	protected RedisAcceptExecutor() {
		super();
	}
	
	@Override
	protected boolean acceptable(Void none) {
		Long size = template.opsForList().size(redisKey);
		return size != null && size > 0;
	}
	
	protected void log(Throwable throwable) {
		log.error(throwable.getMessage(), throwable);
	}
	
	@Override
	protected void consumer(Void none) {
		// leftPop returns null once the list is empty, for example when another instance on the
		// same key took the last item after acceptable ran.
		D data = (D) template.opsForList().leftPop(redisKey);
		if (data == null)
			return;
		consumer0(data);
	}
	
	protected abstract void consumer0(D data);
	
	public void push(D data) {
		if (Validator.isBlank(data))
			return;
		template.opsForList().rightPush(redisKey, data);
		awaken(null);
	}
	
	public void push(Collection<D> dataset) {
		if (Validator.isEmpty(dataset))
			return;
		// push each element separately rather than the collection as one entry
		template.opsForList().rightPushAll(redisKey, dataset.toArray());
		awaken(null);
	}
	
}
