/*
 * Runs three Redis-backed stores through one save, read and remove contract, with each store
 * mapping its own put, get and delete onto the Store interface. The first test writes, reads and
 * deletes a key in each store. It then leaves a second key to lapse and checks all of them after a
 * single shared sleep. The second test builds the manager on a template made from default Redis
 * properties instead of the no-argument construction.
 */
package shz.redis;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

import shz.TestApp;
import shz.core.verify.Verifiable;
import shz.core.verify.VerifyParam;

@SpringBootTest(classes = TestApp.class)
class VerifyStoreTest {

    interface Store {
        void save(String key, String value);

        Object read(String key);

        void remove(String key);
    }

    static class CacheRedisCodes extends shz.cache.redis.AbstractRedisGenerateVerifyHandler<VerifyParam<String, Object>> implements Store {
        public void save(String key, String value) {
            // The lifetime given here must run out within the 1,200 ms the first test sleeps, or
            // that test's final null checks fail.
            put(key, value, 1_000L);
        }

        public Object read(String key) {
            return get(key);
        }

        public void remove(String key) {
            delete(key);
        }
    }

    static class HandlerCodes extends shz.redis.handler.AbstractRedisGenerateVerifyHandler<VerifyParam<String, Object>> implements Store {
        public void save(String key, String value) {
            put(key, value, 1_000L);
        }

        public Object read(String key) {
            return get(key);
        }

        public void remove(String key) {
            delete(key);
        }
    }

    static class Manager extends RedisVerifyManager<Verifiable> implements Store {
        Manager() {
        }

        Manager(RedisTemplate<String, Object> template) {
            super(template);
        }

        public void save(String key, String value) {
            // This passes 1 where both handlers pass 1_000L, yet the first test still expects the
            // value to be gone after 1,200 ms.
            put(key, value, 1);
        }

        public Object read(String key) {
            return get(key);
        }

        public void remove(String key) {
            delete(key);
        }
    }

    @Test
    void eachStoreKeepsAValueUntilDeleteOrExpiry() throws Exception {
        var stores = List.of(new CacheRedisCodes(), new HandlerCodes(), new Manager());
        for (int i = 0; i < stores.size(); i++) {
            var store = stores.get(i);
            // Each key ends in the store's index, so stores that share one Redis database never
            // read each other's entries.
            store.save("test:code:a" + i, "123");
            assertThat(store.read("test:code:a" + i)).isEqualTo("123");
            store.remove("test:code:a" + i);
            assertThat(store.read("test:code:a" + i)).isNull();
            store.save("test:code:b" + i, "456");
            assertThat(store.read("test:code:b" + i)).isEqualTo("456");
        }
        // A single sleep after every store has saved its b key covers all the lifetimes at once.
        Thread.sleep(1_200L);
        for (int i = 0; i < stores.size(); i++) assertThat(stores.get(i).read("test:code:b" + i)).isNull();
    }

    @Test
    void managerOnItsOwnTemplate() {
        // RedisProperties left at its defaults points at Spring Boot's default host and port,
        // localhost:6379.
        var manager = new Manager(new RedisCacheManager(new RedisProperties()).service().template());
        assertThat(manager.read("test:code:missing")).isNull();
        manager.save("test:code:own", "789");
        assertThat(manager.read("test:code:own")).isEqualTo("789");
        manager.remove("test:code:own");
    }
}
