/*
 * Wraps one RedisTemplate with String keys and Object values and exposes server, key-scan, string,
 * set, sorted-set, bitmap, HyperLogLog and geo commands as final methods, most of which delegate
 * straight to the template's typed operations. Code that talks to the raw connection reuses the
 * template's own configured serializers, so bytes written there match what the typed operations
 * read back. The scan methods walk a server-side cursor inside try-with-resources and hand each
 * element to a caller predicate, and the delete-by-pattern methods build on scanKeys. Conditional
 * writes turn a null reply into false.
 */
package shz.redis;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.springframework.data.geo.Circle;
import org.springframework.data.geo.Distance;
import org.springframework.data.geo.GeoResults;
import org.springframework.data.geo.Metric;
import org.springframework.data.geo.Point;
import org.springframework.data.redis.connection.RedisGeoCommands;
import org.springframework.data.redis.connection.RedisServerCommands;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.data.redis.serializer.RedisSerializer;

import shz.core.NullHelp;
import shz.core.ToSet;

/**
 * Redis服务。
 *
 * @see Properties
 * @see Map
 * @see Set
 * @see List
 * @see Cursor
 * @see org.springframework.data.geo.GeoResult
 * @see GeoResults
 * @see RedisTemplate
 * @see ZSetOperations
 */
public class RedisService {
    protected final RedisTemplate<String, Object> template;

    public RedisService(RedisTemplate<String, Object> template) {
        this.template = template;
    }

    public final RedisTemplate<String, Object> template() {
        return this.template;
    }

    protected final byte[] serializeString(String string) {
        RedisSerializer<String> serializer = template.getStringSerializer();
        return serializer.serialize(string);
    }

    protected final String deserializeString(byte[] bytes) {
        RedisSerializer<String> serializer = template.getStringSerializer();
        return serializer.deserialize(bytes);
    }

    protected final byte[] serializeKey(String key) {
        // The cast is unchecked; it relies on the template's key serializer accepting String, as
        // do the other casts below for their serializers.
        RedisSerializer<String> serializer = (RedisSerializer<String>) template.getKeySerializer();
        return serializer.serialize(key);
    }

    protected final String deserializeKey(byte[] bytes) {
        RedisSerializer<String> serializer = (RedisSerializer<String>) template.getKeySerializer();
        return serializer.deserialize(bytes);
    }

    protected final byte[] serializeHashKey(String key) {
        RedisSerializer<String> serializer = (RedisSerializer<String>) template.getHashKeySerializer();
        return serializer.serialize(key);
    }

    protected final String deserializeHashKey(byte[] bytes) {
        RedisSerializer<String> serializer = (RedisSerializer<String>) template.getHashKeySerializer();
        return serializer.deserialize(bytes);
    }

    protected final byte[] serializeValue(Object value) {
        RedisSerializer<Object> serializer = (RedisSerializer<Object>) template.getValueSerializer();
        return serializer.serialize(value);
    }

    protected final Object deserializeValue(byte[] bytes) {
        RedisSerializer<Object> serializer = (RedisSerializer<Object>) template.getValueSerializer();
        return serializer.deserialize(bytes);
    }

    protected final byte[] serializeHashValue(Object value) {
        RedisSerializer<Object> serializer = (RedisSerializer<Object>) template.getHashValueSerializer();
        return serializer.serialize(value);
    }

    protected final Object deserializeHashValue(byte[] bytes) {
        RedisSerializer<Object> serializer = (RedisSerializer<Object>) template.getHashValueSerializer();
        return serializer.deserialize(bytes);
    }

    /* server */
    public final Properties info() {
        // The cast selects the RedisCallback form of execute, so the method reference runs on the
        // raw connection and calls its no-argument INFO.
        return template.execute((RedisCallback<Properties>) RedisServerCommands::info);
    }

    public final Long dbSize() {
        return template.execute(RedisServerCommands::dbSize);
    }

    /* scan */
    public final Set<String> scanKeys(String pattern, int count) {
        // Uses SCAN with MATCH rather than KEYS, so the server is walked in batches; the HashSet
        // removes keys that SCAN can return more than once.
        Set<String> result = template.execute((RedisCallback<Set<String>>) conn -> {
            Set<String> set = new HashSet<>();
            ScanOptions.ScanOptionsBuilder builder = ScanOptions.scanOptions().match(pattern);
            // COUNT is only a per-round-trip hint and is sent only when positive, so 0 or a
            // negative value leaves the server default.
            if (count > 0) builder.count(count);
            try (Cursor<byte[]> cursor = conn.scan(builder.build())) {
                RedisSerializer<String> serializer = (RedisSerializer<String>) template.getKeySerializer();
                while (cursor.hasNext()) {
                    String key = serializer.deserialize(cursor.next());
                    // Null or blank decoded keys are dropped rather than returned.
                    if (NullHelp.nonBlank(key)) set.add(key);
                }
            }
            return set;
        });
        // A null or empty result becomes the immutable empty set, so callers never get null but
        // must not add to the result when it is empty.
        return NullHelp.isEmpty(result) ? Collections.emptySet() : result;
    }

    public final Set<String> scanKeys(String pattern) {
        return scanKeys(pattern, 0);
    }

    /**
     * The predicate gets each field and value; returning true stops the scan, and false moves on
     * to the next entry.
     */
    public final void hScan(String key, String pattern, int count, BiPredicate<Object, Object> predicate) {
        ScanOptions.ScanOptionsBuilder builder = ScanOptions.scanOptions();
        // A blank or null pattern sends no MATCH, so every field is visited.
        if (NullHelp.nonBlank(pattern)) builder.match(pattern);
        if (count > 0) builder.count(count);
        try (Cursor<Map.Entry<Object, Object>> cursor = template.opsForHash().scan(key, builder.build())) {
            Map.Entry<Object, Object> entry;
            while (cursor.hasNext()) {
                entry = cursor.next();
                if (predicate.test(entry.getKey(), entry.getValue())) break;
            }
        }
    }

    public final void hScan(String key, BiPredicate<Object, Object> predicate) {
        hScan(key, null, 0, predicate);
    }

    public final void sScan(String key, String pattern, int count, Predicate<Object> predicate) {
        ScanOptions.ScanOptionsBuilder builder = ScanOptions.scanOptions();
        if (NullHelp.nonBlank(pattern)) builder.match(pattern);
        if (count > 0) builder.count(count);
        try (Cursor<Object> cursor = template.opsForSet().scan(key, builder.build())) {
            while (cursor.hasNext() && !predicate.test(cursor.next()));
        }
    }

    public final void sScan(String key, Predicate<Object> predicate) {
        sScan(key, null, 0, predicate);
    }

    /**
     * The predicate gets the score first and the member second; returning true stops the scan.
     */
    public final void zScan(String key, String pattern, int count, BiPredicate<Double, Object> predicate) {
        ScanOptions.ScanOptionsBuilder builder = ScanOptions.scanOptions();
        if (NullHelp.nonBlank(pattern)) builder.match(pattern);
        if (count > 0) builder.count(count);
        try (Cursor<ZSetOperations.TypedTuple<Object>> cursor = template.opsForZSet().scan(key, builder.build())) {
            ZSetOperations.TypedTuple<Object> tuple;
            while (cursor.hasNext()) {
                tuple = cursor.next();
                if (predicate.test(tuple.getScore(), tuple.getValue())) break;
            }
        }
    }

    public final void zScan(String key, BiPredicate<Double, Object> predicate) {
        zScan(key, null, 0, predicate);
    }

    /* string */
    public final boolean set(String key, Object value) {
        template.opsForValue().set(key, value);
        // The reply is not inspected; true is returned whenever the call returns, so failures show
        // up only as exceptions.
        return true;
    }

    public final boolean setEx(String key, Object value, int seconds) {
        template.opsForValue().set(key, value, seconds, TimeUnit.SECONDS);
        return true;
    }

    public final boolean setPx(String key, Object value, long mills) {
        template.opsForValue().set(key, value, mills, TimeUnit.MILLISECONDS);
        return true;
    }

    public final boolean setNx(String key, Object value) {
        Boolean bool = template.opsForValue().setIfAbsent(key, value);
        // A null reply counts as not set, so the result is true only when the server confirmed the
        // write.
        return bool != null && bool;
    }

    public final boolean setNxEx(String key, Object value, int seconds) {
        Boolean bool = template.opsForValue().setIfAbsent(key, value, seconds, TimeUnit.SECONDS);
        return bool != null && bool;
    }

    public final boolean setNxPx(String key, Object value, long mills) {
        Boolean bool = template.opsForValue().setIfAbsent(key, value, mills, TimeUnit.MILLISECONDS);
        return bool != null && bool;
    }

    public final boolean setXx(String key, Object value) {
        Boolean bool = template.opsForValue().setIfPresent(key, value);
        return bool != null && bool;
    }

    public final boolean setXxEx(String key, Object value, int seconds) {
        Boolean bool = template.opsForValue().setIfPresent(key, value, seconds, TimeUnit.SECONDS);
        return bool != null && bool;
    }

    public final boolean setXxPx(String key, Object value, long mills) {
        Boolean bool = template.opsForValue().setIfPresent(key, value, mills, TimeUnit.MILLISECONDS);
        return bool != null && bool;
    }

    public final Long del(String key) {
        Boolean bool = template.delete(key);
        // Turns the Boolean reply into a count of 0 or 1, so this overload reports like the
        // varargs one.
        return bool != null && bool ? 1L : 0L;
    }

    public final Long del(String... keys) {
        return template.delete(Arrays.asList(keys));
    }

    public final Long delByRegex(String regex) {
        // The argument goes to SCAN MATCH as a glob pattern, scanned with a COUNT hint of 10.
        Set<String> keys = scanKeys(regex, 10);
        // Skips the delete call when nothing matched.
        if (keys.isEmpty()) return 0L;
        return template.delete(keys);
    }

    public final Long delByRegex(String... regexes) {
        // Blank patterns are skipped and each other pattern is scanned separately; the matches are
        // merged into one set, so a key matched by two patterns is deleted only once.
        Set<String> keys = ToSet.collect(Arrays.stream(regexes)
                .filter(NullHelp::nonBlank).map(this::scanKeys)
                .filter(NullHelp::nonEmpty).flatMap(Collection::stream));
        if (keys.isEmpty()) return 0L;
        return template.delete(keys);
    }

    /**
     * Serializes the key itself because PTTL is sent on the raw connection, which takes bytes; an
     * empty serialized key returns 0 without contacting the server.
     */
    public final long ttlMills(String key) {
        RedisSerializer<String> serializer = (RedisSerializer<String>) template.getKeySerializer();
        byte[] keys = serializer.serialize(key);
        if (NullHelp.isEmpty(keys)) return 0L;
        Long ttl = template.execute((RedisCallback<Long>) conn -> conn.pTtl(keys, TimeUnit.MILLISECONDS));
        // A null reply also maps to 0, so 0 can mean either a zero TTL or no answer.
        return ttl == null ? 0L : ttl;
    }

    /* custom */
    public final boolean sAddIfAbsent(String key, Object value) {
        // Key and value are serialized up front because the pipelined callback works on raw bytes;
        // if either serializes to nothing, false is returned before anything is sent.
        RedisSerializer<String> keySerializer = (RedisSerializer<String>) template.getKeySerializer();
        byte[] serializeKey = keySerializer.serialize(key);
        if (NullHelp.isEmpty(serializeKey)) return false;
        RedisSerializer<Object> valueSerializer = (RedisSerializer<Object>) template.getValueSerializer();
        byte[] serializeValue = valueSerializer.serialize(value);
        if (NullHelp.isEmpty(serializeValue)) return false;
        // Inside a pipeline the connection calls return no reply yet, so the sIsMember result is
        // null here and SADD is queued as well; adding a member that is already present leaves the
        // set unchanged.
        List<Object> result = template.executePipelined((RedisCallback<Object>) conn -> {
            conn.multi();
            Boolean isMember = conn.sIsMember(serializeKey, serializeValue);
            if (isMember == null || !isMember) conn.sAdd(serializeKey, serializeValue);
            return conn.exec();
        });
        // The pipeline's one reply is the transaction's list; its first reply, SISMEMBER's, decides
        // the result: true only when the value was not yet a member, so it was added.
        Object isMember = ((List<?>) result.get(0)).get(0);
        // Boolean.FALSE.equals turns a null or non-Boolean reply into false.
        return Boolean.FALSE.equals(isMember);
    }

    /**
     * Collects the members whose score and value the predicate accepts, or every scanned member
     * when the predicate is null, and removes them with one ZREM after the cursor is closed. For
     * example, with members a scored 1 and b scored 5 and a predicate of score > 2, only b is
     * removed and 1 is returned.
     */
    public final Long zRemove(String key, String pattern, int count, BiPredicate<Double, Object> predicate) {
        ScanOptions.ScanOptionsBuilder builder = ScanOptions.scanOptions();
        if (NullHelp.nonBlank(pattern)) builder.match(pattern);
        if (count > 0) builder.count(count);
        List<Object> list;
        try (Cursor<ZSetOperations.TypedTuple<Object>> cursor = template.opsForZSet().scan(key, builder.build())) {
            list = new LinkedList<>();
            Object value;
            ZSetOperations.TypedTuple<Object> tuple;
            while (cursor.hasNext()) {
                tuple = cursor.next();
                value = tuple.getValue();
                if (predicate == null || predicate.test(tuple.getScore(), value)) list.add(value);
            }
        }
        // Returns 0 without a call when nothing was selected, because ZREM needs at least one
        // member.
        if (list.isEmpty()) return 0L;
        return template.opsForZSet().remove(key, list.toArray());
    }

    public final Long zRemove(String key, BiPredicate<Double, Object> predicate) {
        return zRemove(key, null, 0, predicate);
    }

    /**
     * Before checking, it deletes every member scored from 0 to limit inclusive, so calling it
     * always changes the set. For example, with scores 3, 8 and 12 and a limit of 10, members 3
     * and 8 are removed and only 12 is scanned.
     */
    public final boolean zExist(String key, String pattern, int count, BiPredicate<Double, Object> predicate, double limit) {
        ScanOptions.ScanOptionsBuilder builder = ScanOptions.scanOptions();
        if (NullHelp.nonBlank(pattern)) builder.match(pattern);
        if (count > 0) builder.count(count);
        // The range starts at 0, so members with negative scores are never removed here.
        template.opsForZSet().removeRangeByScore(key, 0, limit);
        try (Cursor<ZSetOperations.TypedTuple<Object>> cursor = template.opsForZSet().scan(key, builder.build())) {
            // With no predicate the answer is whether any member is left after the removal that
            // also matches the pattern.
            if (predicate == null) return cursor.hasNext();
            ZSetOperations.TypedTuple<Object> tuple;
            Object value;
            while (cursor.hasNext()) {
                tuple = cursor.next();
                value = tuple.getValue();
                // Returns on the first accepted member, so the rest of the set is not scanned.
                if (predicate.test(tuple.getScore(), value)) return true;
            }
        }
        return false;
    }

    public final boolean zExist(String key, BiPredicate<Double, Object> predicate, double limit) {
        return zExist(key, null, 0, predicate, limit);
    }

    /* bitmap */
    public final Boolean getBit(String key, long offset) {
        return template.opsForValue().getBit(key, offset);
    }

    public final Boolean setBit(String key, long offset, boolean value) {
        // Returns the bit that was stored at the offset before this write.
        return template.opsForValue().setBit(key, offset, value);
    }

    /* hyperLogLog */
    public final Long pfAdd(String key, Object... values) {
        return template.opsForHyperLogLog().add(key, values);
    }

    public final Long pfCount(String... keys) {
        // With several keys the count is the estimated cardinality of their union.
        return template.opsForHyperLogLog().size(keys);
    }

    public final Long pfMerge(String destination, String... sourceKeys) {
        return template.opsForHyperLogLog().union(destination, sourceKeys);
    }

    /* geo */
    public final Long geoAdd(String key, Point point, Object member) {
        return template.opsForGeo().add(key, point, member);
    }

    public final Long geoAdd(String key, Map<Object, Point> memberCoordinateMap) {
        // Adds every member in the map with one call; the reply counts only members that were
        // newly added.
        return template.opsForGeo().add(key, memberCoordinateMap);
    }

    public final Long geoRem(String key, Object... members) {
        return template.opsForGeo().remove(key, members);
    }

    public final List<Point> geoPos(String key, Object... members) {
        return template.opsForGeo().position(key, members);
    }

    public final Distance geoDist(String key, Object member1, Object member2) {
        // Without a metric the distance is in meters, the Redis default unit.
        return template.opsForGeo().distance(key, member1, member2);
    }

    public final Distance geoDist(String key, Object member1, Object member2, Metric metric) {
        return template.opsForGeo().distance(key, member1, member2, metric);
    }

    public final GeoResults<RedisGeoCommands.GeoLocation<Object>> geoRadius(String key, Circle within) {
        return template.opsForGeo().radius(key, within);
    }

    public final GeoResults<RedisGeoCommands.GeoLocation<Object>> geoRadius(String key, Circle within, RedisGeoCommands.GeoRadiusCommandArgs args) {
        return template.opsForGeo().radius(key, within, args);
    }

    public final GeoResults<RedisGeoCommands.GeoLocation<Object>> geoRadius(String key, Object member, double radius) {
        return template.opsForGeo().radius(key, member, radius);
    }

    public final GeoResults<RedisGeoCommands.GeoLocation<Object>> geoRadius(String key, Object member, Distance distance) {
        return template.opsForGeo().radius(key, member, distance);
    }

    public final GeoResults<RedisGeoCommands.GeoLocation<Object>> geoRadius(String key, Object member, Distance distance, RedisGeoCommands.GeoRadiusCommandArgs args) {
        return template.opsForGeo().radius(key, member, distance, args);
    }
}
