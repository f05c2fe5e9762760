package shz;

import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;

/**
 * The application of the tests: the auto-configuration of this jar, and Redisson pointed at spring.redis.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class TestApp {

    @Bean
    Config config(@Value("${spring.redis.host:localhost}") String host, @Value("${spring.redis.port:6379}") int port) {
        var config = new Config();
        config.useSingleServer().setAddress("redis://" + host + ":" + port);
        return config;
    }
}
