/*
 * Runs an Acceptor's queue on a Redis list. offer appends to the tail with RPUSH, acceptable
 * reports whether the list is non-empty, and execute pops the head and passes it to the subclass's
 * execute(T), so items leave in the order they were pushed. The list key is fixed in the
 * constructor. template is filled by a callback handed to BeanContainer, and every queue method
 * uses it without a null check, so that callback must have run before the queue is used.
 */
package shz.cache.redis;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

import shz.core.Help;
import shz.core.NullHelp;
import shz.core.accept.Acceptor;
import shz.redis.RedisCacheManager;
import shz.spring.BeanContainer;

/**
 * Redis 消息队列受理器抽象类
 */
public abstract class RedisAcceptor<T> extends Acceptor<T> {

    /**
     * redis 操作模板
     */
    protected RedisTemplate<String, Object> template;

    /**
     * 消息队列KEY
     */
    protected final String redisKey;

    /**
     * 日志
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected RedisAcceptor(String threadName) {
        super(threadName);
        // getClass() is the runtime class, so the key is built from the concrete subclass's simple
        // name rather than from RedisAcceptor.
        redisKey = "LIST:" + Help.humpToUnderlineUpperCase(getClass().getSimpleName());
        BeanContainer.set(c -> template = RedisCacheManager.getTemplate());
    }

    protected RedisAcceptor() {
        redisKey = "LIST:" + Help.humpToUnderlineUpperCase(getClass().getSimpleName());
        BeanContainer.set(c -> template = RedisCacheManager.getTemplate());
    }

    @Override
    protected boolean acceptable() {
        Long size = template.opsForList().size(redisKey);
        return size != null && size > 0;
    }

    @Override
    protected void log(Throwable e) {
        log.error(e.getMessage(), e);
    }

    @Override
    protected void execute() {
        // LPOP removes the head; on an empty list it yields null and nothing runs. The cast to T
        // is unchecked.
        T t = (T) template.opsForList().leftPop(redisKey);
        if (t != null) execute(t);
    }

    /**
     * 执行消息
     */
    protected abstract void execute(T t);

    @Override
    protected boolean offer(T t) {
        if (t == null) return false;
        Long n = template.opsForList().rightPush(redisKey, t);
        // RPUSH answers with the list length after the push, so any successful push gives a
        // positive count; null is treated as failure.
        return n != null && n > 0;
    }

    @Override
    protected boolean offer(Collection<T> dataset) {
        if (NullHelp.isEmpty(dataset)) return false;
        // 逐个元素入队
        Long n = template.opsForList().rightPushAll(redisKey, dataset.toArray());
        return n != null && n > 0;
    }

}
