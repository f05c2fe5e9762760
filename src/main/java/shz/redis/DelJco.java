/*
 * Delete operations, DEL or HDEL, that DelRedisCache carries into the generated cache call.
 */
package shz.redis;

import shz.core.cache.CacheOperate;

public enum DelJco implements CacheOperate {
    DEL, HDEL
}
