/*
 * Read operations, GET, HGET, LRANGE or SMEMBERS, that GetRedisCache passes into the generated
 * cache call.
 */
package shz.redis;

import shz.core.cache.CacheOperate;

public enum GetJco implements CacheOperate {
    GET, HGET, LRANGE, SMEMBERS
}
