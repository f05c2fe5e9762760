/*
 * Writes a User through the default template and reads it back, showing that the JSON value
 * serializer returns the User class itself with its List<Long> intact.
 */
package shz.redis;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import shz.TestApp;

@SpringBootTest(classes = TestApp.class)
class GenericFastJson2RedisSerializerTest {
    @Autowired
    RedisCacheManager manager;

    /**
     * Public and static with getters and setters, so it can be built again from the stored JSON.
     */
    public static class User {
        private String name;
        private List<Long> ids;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<Long> getIds() {
            return ids;
        }

        public void setIds(List<Long> ids) {
            this.ids = ids;
        }
    }

    @Test
    void valueComesBackAsItsType() {
        var user = new User();
        user.setName("ann");
        user.setIds(List.of(7L));
        var template = manager.service().template();
        template.opsForValue().set("test:json", user);
        var read = template.opsForValue().get("test:json");
        // Deleting before the assertions leaves no key behind even when one of them fails.
        template.delete("test:json");
        assertThat(read).isInstanceOf(User.class);
        assertThat(((User) read).getName()).isEqualTo("ann");
        assertThat(((User) read).getIds()).containsExactly(7L);
    }
}
