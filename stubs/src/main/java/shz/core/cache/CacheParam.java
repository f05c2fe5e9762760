/*
 * Stand-in for the maker's library (shz.core.cache), which can't be had: the settings of one cache call,
 * with only the members this project calls.
 */
package shz.core.cache;

import java.util.concurrent.TimeUnit;

public class CacheParam {
    protected CacheOperate operate;
    protected long time;
    protected TimeUnit unit = TimeUnit.MILLISECONDS;
    protected long timeoutMillis = 2_000L;
    protected int nullKeySeconds = 120;
    protected long ttlRefreshMillis;
    protected String key;
    protected String[] keys;

    public CacheOperate getOperate() {
        return operate;
    }

    public void setOperate(CacheOperate operate) {
        this.operate = operate;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public TimeUnit getUnit() {
        return unit;
    }

    public void setUnit(TimeUnit unit) {
        this.unit = unit;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public int getNullKeySeconds() {
        return nullKeySeconds;
    }

    public void setNullKeySeconds(int nullKeySeconds) {
        this.nullKeySeconds = nullKeySeconds;
    }

    public long getTtlRefreshMillis() {
        return ttlRefreshMillis;
    }

    public void setTtlRefreshMillis(long ttlRefreshMillis) {
        this.ttlRefreshMillis = ttlRefreshMillis;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String[] getKeys() {
        return keys;
    }

    public void setKeys(String... keys) {
        this.keys = keys;
    }
}
