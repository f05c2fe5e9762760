package shz.cache.redis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * del(db = 数据库ID, key = "缓存KEY前缀, 无样式: shz | 有样式: shz#{key}")<br/>
 * del(db = 数据库ID, key = "缓存KEY前缀", keys="真实缓存Keys")<br/>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface DelRedisCache {

	/** 执行操作 */
	DelJco operate() default DelJco.DEL;

	/** 表达式 */
	String key() default "";

	/** 批量删除的缓存KEY */
	String[] keys() default {};

	/** 数据库ID ; -1: 当前数据库 */
	int db() default -1;

}
