/*
 * Exercises RedisService helpers against a live Redis: conditional sets, key scans and deletes,
 * millisecond TTLs, set adds and sorted-set checks, clearing test:* keys after each test.
 */
package shz.redis;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import shz.TestApp;

@SpringBootTest(classes = TestApp.class)
class RedisServiceTest {
    @Autowired
    RedisService service;

    @AfterEach
    void clean() {
        service.delByRegex("test:*");
    }

    @Test
    void conditionalSets() {
        // setNx writes only a key that is absent and setXx only one that exists; setXxPx also
        // gives the key an expiry.
        assertThat(service.setNx("test:s", 1)).isTrue();
        assertThat(service.setNx("test:s", 2)).isFalse();
        assertThat(service.setXx("test:missing", 3)).isFalse();
        assertThat(service.setXxPx("test:s", 4, 10_000)).isTrue();
        assertThat(service.template().opsForValue().get("test:s")).isEqualTo(4);
        assertThat(service.template().hasKey("test:missing")).isFalse();
    }

    @Test
    void scanAndDelete() {
        service.set("test:a:1", "x");
        service.set("test:a:2", "y");
        service.set("test:b", "z");
        assertThat(service.scanKeys("test:a:*")).containsExactlyInAnyOrder("test:a:1", "test:a:2");
        // del reports how many keys it removed, and delByRegex removes every key matching the
        // glob.
        assertThat(service.del("test:b")).isEqualTo(1L);
        assertThat(service.del("test:b")).isEqualTo(0L);
        assertThat(service.delByRegex("test:a:*")).isEqualTo(2L);
        assertThat(service.scanKeys("test:*")).isEmpty();
    }

    @Test
    void ttlMills() {
        service.setEx("test:ttl", "v", 100);
        service.set("test:forever", "v");
        // Remaining time is in milliseconds: -1 for a key without expiry, -2 for an absent key, 0
        // for an empty key name.
        assertThat(service.ttlMills("test:ttl")).isBetween(90_000L, 100_000L);
        assertThat(service.ttlMills("test:forever")).isEqualTo(-1L);
        assertThat(service.ttlMills("test:none")).isEqualTo(-2L);
        assertThat(service.ttlMills("")).isEqualTo(0L);
    }

    @Test
    void sAddIfAbsent() {
        assertThat(service.sAddIfAbsent("test:set", "m")).isTrue();
        // true only when the member was newly added.
        assertThat(service.sAddIfAbsent("test:set", "m")).isFalse();
        assertThat(service.template().opsForSet().members("test:set")).containsExactly("m");
    }

    @Test
    void sortedSets() {
        var zSet = service.template().opsForZSet();
        zSet.add("test:z", "low", 5);
        zSet.add("test:z", "high", 50);
        zSet.add("test:z", "negative", -1);
        // zExist takes a predicate on score and member; after these two calls low is gone from the
        // set while negative and high remain, as the range shows.
        assertThat(service.zExist("test:z", (score, value) -> "low".equals(value), 10)).isFalse();
        assertThat(service.zExist("test:z", (score, value) -> score > 10, 10)).isTrue();
        assertThat(zSet.range("test:z", 0, -1)).containsExactly("negative", "high");
        // zRemove deletes the members the predicate accepts and returns their count, here the one
        // negative score.
        assertThat(service.zRemove("test:z", (score, value) -> score < 0)).isEqualTo(1L);
        assertThat(zSet.range("test:z", 0, -1)).containsExactly("high");
        // A null predicate gives false.
        assertThat(service.zExist("test:z", null, 100)).isFalse();
    }
}
