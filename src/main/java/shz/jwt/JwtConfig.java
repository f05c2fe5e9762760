package shz.jwt;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * jwt配置: the request header that carries the token, and the signing secret.
 */
@ConfigurationProperties(prefix = "jwt")
public class JwtConfig {
    private String header;
    private String secret;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
