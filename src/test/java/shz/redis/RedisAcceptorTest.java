/*
 * Runs subclasses of two RedisAcceptor bases against a live Redis: shz.redis with single-item and
 * batch handlers, and shz.cache.redis with a void handler. Items are handled on other threads, so
 * each check waits with await. As the asserted keys show, a failed single item ends up in
 * LIST:FAIL: plus the subclass name, and a failed batch stays in LIST:BUF: plus that name.
 */
package shz.redis;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

import shz.TestApp;

@SpringBootTest(classes = TestApp.class)
class RedisAcceptorTest {
    @Autowired
    RedisService redis;

    static class SingleQueue extends RedisAcceptor<String> {
        final List<String> got = new CopyOnWriteArrayList<>();

        SingleQueue(RedisTemplate<String, Object> template) {
            super(template);
        }

        /**
         * Returning false marks the item failed, here each item starting with bad.
         */
        @Override
        protected boolean execute(String t) {
            got.add(t);
            return !t.startsWith("bad");
        }

        public boolean put(Collection<String> items) {
            return offer(items);
        }
    }

    static class BatchQueue extends RedisAcceptor<String> {
        final List<List<String>> batches = new CopyOnWriteArrayList<>();

        @Override
        protected int batchSize() {
            return 3;
        }

        @Override
        protected boolean execute(List<String> ts) {
            batches.add(ts);
            // a batch with "x" fails until "w" comes with it
            return !ts.contains("x") || ts.contains("w");
        }

        public boolean put(Collection<String> items) {
            return offer(items);
        }
    }

    static class FifoQueue extends shz.cache.redis.RedisAcceptor<String> {
        final List<String> got = new CopyOnWriteArrayList<>();

        @Override
        protected void execute(String t) {
            got.add(t);
        }

        public boolean put(String item) {
            return offer(item);
        }

        public boolean put(Collection<String> items) {
            return offer(items);
        }
    }

    @BeforeEach
    void clean() {
        // Removes queue lists left by earlier runs; the glob covers the LIST: keys ending in
        // _QUEUE that the assertions use.
        redis.delByRegex("LIST:*_QUEUE");
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, then asserts so a timeout fails the
        // test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertThat(condition.getAsBoolean()).isTrue();
    }

    @Test
    void oneAtATimeKeepsFailures() throws Exception {
        var queue = new SingleQueue(redis.template());
        assertThat(queue.put(List.of("a", "bad", "c"))).isTrue();
        await(() -> queue.got.size() == 3);
        assertThat(queue.got).containsExactly("a", "bad", "c");
        // Only the failed item is kept, in the failure list.
        assertThat(redis.template().opsForList().range("LIST:FAIL:SINGLE_QUEUE", 0, -1)).containsExactly("bad");
        // A null item and an empty collection are both refused with false.
        assertThat(queue.offer((String) null)).isFalse();
        assertThat(queue.put(List.of())).isFalse();
    }

    @Test
    void batchesAndFailedBatchComesAgain() throws Exception {
        var queue = new BatchQueue();
        queue.put(List.of("1", "2", "3", "4", "5", "6", "7"));
        await(() -> queue.batches.stream().mapToInt(List::size).sum() == 7);
        assertThat(queue.batches).allSatisfy(batch -> assertThat(batch).hasSizeLessThanOrEqualTo(6));
        // How the seven items are split is left to the queue; every item must arrive exactly once.
        assertThat(queue.batches.stream().flatMap(List::stream)).containsExactlyInAnyOrder("1", "2", "3", "4", "5", "6", "7");

        queue.put(List.of("x", "y", "z"));
        await(() -> queue.batches.stream().anyMatch(batch -> batch.contains("x")));
        // Every batch holding x without w fails, so x stays in the buffer list.
        assertThat(redis.template().opsForList().range("LIST:BUF:BATCH_QUEUE", 0, -1)).contains("x");
        // Adding w lets the retried batch with x, y and z succeed, after which the buffer key is
        // gone.
        queue.put(List.of("w"));
        await(() -> queue.batches.stream().anyMatch(batch -> batch.containsAll(List.of("x", "y", "z", "w"))));
        await(() -> !redis.template().hasKey("LIST:BUF:BATCH_QUEUE"));
    }

    @Test
    void cacheRedisAcceptorIsFirstInFirstOut() throws Exception {
        var queue = new FifoQueue();
        assertThat(queue.put(List.of("a", "b", "c"))).isTrue();
        await(() -> queue.got.size() == 3);
        // The other base hands items over in the order they were offered.
        assertThat(queue.got).containsExactly("a", "b", "c");
        assertThat(queue.put((String) null)).isFalse();
        assertThat(queue.put(List.of())).isFalse();
    }
}
