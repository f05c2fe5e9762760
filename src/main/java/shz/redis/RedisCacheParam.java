/*
 * Adds a Redis database index and a hash key to the shared cache parameters, and prints every
 * field as text, inherited ones included.
 */
package shz.redis;

import java.util.Arrays;

import shz.core.cache.CacheParam;

public class RedisCacheParam extends CacheParam {
    
    /**
     * Starts at -1 until setDb assigns another index.
     */
    protected int db = -1;
    protected String hashKey;
    
    public int getDb() {
        return db;
    }
    
    public void setDb(int db) {
        this.db = db;
    }
    
    public String getHashKey() {
        return hashKey;
    }
    
    public void setHashKey(String hashKey) {
        this.hashKey = hashKey;
    }
    
    @Override
    public String toString() {
        // Arrays.toString prints the elements of keys rather than the array's identity, and prints
        // "null" when keys is unset.
        return "RedisCacheParam{" +
                "db=" + db +
                ", hashKey='" + hashKey + '\'' +
                ", operate=" + operate +
                ", time=" + time +
                ", unit=" + unit +
                ", timeoutMillis=" + timeoutMillis +
                ", nullKeySeconds=" + nullKeySeconds +
                ", ttlRefreshMillis=" + ttlRefreshMillis +
                ", key='" + key + '\'' +
                ", keys=" + Arrays.toString(keys) +
                '}';
    }
}
