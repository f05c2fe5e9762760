/*
 * Callback with no arguments and no result, run through execute.
 */
package shz.redis.executor;

public interface RedisAcceptCallback {
    /**
     * 执行方法
     */
    void execute();
}
