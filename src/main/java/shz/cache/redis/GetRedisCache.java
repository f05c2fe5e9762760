package shz.cache.redis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * get(key = "缓存KEY")<br/>
 * getAndDel(key = "缓存KEY")<br/>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface GetRedisCache {

	/** 执行操作 */
	GetJco operate() default GetJco.GET;

	/** 表达式 */
	String key() default "";

	/** 数据库ID ; -1: 当前数据库 */
	int db() default -1;

	/** 缓存时长; 默认: 毫秒 */
	long time() default 0;

	/** 缓存时长单位 */
	TimeUnit unit() default TimeUnit.MILLISECONDS;

	/** 获取令牌超时时长 */
	long timeoutMills() default 2000;

	/** 空值缓存存活时长, 单位: 秒 */
	int nullKeySeconds() default 120;

	/** 存活时长刷新间隔 */
	long ttlFlushMills() default 0;

}
