/*
 * Compile-time marker for a cached read; the processor copies its members into RedisCacheParam
 * setter calls, skipping any left at their default.
 */
package shz.redis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Redis获取缓存
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface GetRedisCache {

    long time() default 0L;

    TimeUnit unit() default TimeUnit.MILLISECONDS;

    /**
     * Only positive values other than 2000 emit setTimeoutMillis; likewise nullKeySeconds is
     * emitted only when positive and not 120.
     */
    long timeoutMillis() default 2_000L;

    int nullKeySeconds() default 2 * 60;

    long ttlRefreshMillis() default 0L;

    String value() default "";

    int db() default -1;

    GetJco operate() default GetJco.GET;
}
