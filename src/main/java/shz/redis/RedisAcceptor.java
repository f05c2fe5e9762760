/*
 * Queue consumer backed by Redis lists: offer left-pushes items and execute takes them off the
 * right end, so they leave in push order. With batchSize at most 1, each item is moved to the fail
 * list, handed to execute(T) and popped off only on success. With a larger batch size, items
 * gather in a buffer list until it holds batchSize, then go to execute(List) together and the
 * buffer is deleted on success; finishCallback flushes a partial buffer. Each subclass gets its
 * own three lists, named from its simple class name.
 */
package shz.redis;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

import shz.core.Help;
import shz.core.NullHelp;
import shz.core.accept.Acceptor;
import shz.spring.BeanContainer;

/**
 * <pre>
 * Redis队列消息接收器
 * # 推送接口offer
 * </pre>
 */
public abstract class RedisAcceptor<T> extends Acceptor<T> {

    protected RedisTemplate<String, Object> template;
    protected final String redisKey, redisBufKey, redisFailKey;
    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected RedisAcceptor(RedisTemplate<String, Object> template) {
        var key = Help.humpToUnderlineUpperCase(getClass().getSimpleName());
        redisKey = "LIST:" + key;
        redisBufKey = "LIST:BUF:" + key;
        redisFailKey = "LIST:FAIL:" + key;
        this.template = template;
    }

    /**
     * The template is assigned only inside the callback handed to BeanContainer.set, so it is null
     * until that callback runs; every list operation depends on it.
     */
    protected RedisAcceptor() {
        var key = Help.humpToUnderlineUpperCase(getClass().getSimpleName());
        redisKey = "LIST:" + key;
        redisBufKey = "LIST:BUF:" + key;
        redisFailKey = "LIST:FAIL:" + key;
        // 延迟获取RedisTemplate
        BeanContainer.set(() -> template = RedisCacheManager.getTemplate());
    }

    @Override
    protected boolean acceptable() {
        // A null size is treated as an empty list, so nothing is accepted.
        var size = template.opsForList().size(redisKey);
        return size != null && size > 0L;
    }

    @Override
    protected void log(Throwable cause) {
        log.error(cause.getMessage(), cause);
    }

    /**
     * 批量接收时,预留接收空间大小=BATCH_SIZE<<1
     */
    @Override
    protected void execute() {
        var batchSize = batchSize();
        // 数据量大于1,使用缓冲区接收
        if (batchSize > 1) {
            // 批量接收,接收空间大小=BATCH_SIZE<<1
            var bufSize = template.opsForList().size(redisBufKey);
            var existSize = bufSize == null ? 0 : bufSize.intValue();
            // 可接数据阈值
            var permits = (batchSize >= 0x3FFFFFFF ? Integer.MAX_VALUE : batchSize << 1) - existSize;
            do {
                // Each item moves atomically from the tail of the main list to the head of the
                // buffer, so it is never held only in memory.
                T t = (T) template.opsForList().rightPopAndLeftPush(redisKey, redisBufKey);
                // null跳出
                if (t == null) {
                    break;
                }
                // 累加数据量
                existSize++;
            } while (--permits > 0);
            // 满足批处理条件,执行批处理
            if (existSize >= batchSize) {
                consumerBuf();
            }

        } else {
            // 非批量
            var t = (T) template.opsForList().rightPopAndLeftPush(redisKey, redisFailKey);
            if (t == null) {
                return;
            }
            // 成功执行则删除
            if (execute(t) && template.opsForList().leftPop(redisFailKey) == null) {
                log.error("[RedisAcceptor] [移除失败] redisKey:{},data:{}", redisFailKey, t);
            }
        }
    }

    /**
     * batchSize<=1为单个
     * batchSize>1为Redis批量处理
     */
    protected int batchSize() {
        return 1;
    }

    private void consumerBuf() {
        // The whole buffer is read with range 0..-1 and deleted as one key only after
        // execute(List) returns true; otherwise it is kept and the same items are passed again
        // next time.
        List<T> ts = (List<T>) template.opsForList().range(redisBufKey, 0L, -1L);
        // 成功执行则删除
        if (NullHelp.nonEmpty(ts) && execute(ts) && Help.isFalse(template.delete(redisBufKey))) {
            log.error("[RedisAcceptor] [删除失败] redisKey:{},data:{}", redisBufKey, ts);
        }
    }

    /**
     * @see #batchSize
     */
    protected boolean execute(T t) {
        return true;
    }

    /**
     * @see #batchSize
     */
    protected boolean execute(List<T> ts) {
        // The default reports success, so a batch-mode buffer would be deleted without being
        // processed.
        return true;
    }

    /**
     * 推送
     */
    protected boolean offer(T t) {
        if (t == null) {
            return false;
        }
        // leftPush returns the list's new length, so null or 0 counts as a failed push.
        var n = template.opsForList().leftPush(redisKey, t);
        if (n == null || n == 0) {
            log.error("[RedisAcceptor] [推送失败] redisKey:{},data:{}", redisKey, t);
            return false;
        }
        return true;
    }

    /**
     * 推送
     */
    protected boolean offer(Collection<T> dataset) {

        if (NullHelp.isEmpty(dataset)) {
            return false;
        }
        boolean n = false;
        for (T t : dataset) {
            // Every item is attempted; the result is true if at least one push succeeded, and null
            // items count as failures.
            n |= offer(t);
        }
        return n;
    }

    @Override
    protected void finishCallback() {
        // Flushes whatever the buffer holds, even fewer than batchSize items; in single mode the
        // buffer is empty and nothing is executed.
        consumerBuf();
    }
}
