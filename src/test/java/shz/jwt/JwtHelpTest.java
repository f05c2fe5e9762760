/*
 * Checks that JwtHelp tokens signed with HS256 parse back with the same secret, and that wrong
 * secrets, expired tokens and blank secrets are refused.
 */
package shz.jwt;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import org.junit.jupiter.api.Test;

import shz.core.PRException;

class JwtHelpTest {

    @Test
    void tokenParsesBackWithItsSecret() {
        var jwt = JwtHelp.generateJwt(SignatureAlgorithm.HS256, "secret", null, 60, "id-1", "ann", null, null);
        var claims = JwtHelp.parseJwt(jwt, "secret");
        assertThat(claims.getId()).isEqualTo("id-1");
        assertThat(claims.getSubject()).isEqualTo("ann");
        assertThat(claims.getExpiration()).isInTheFuture();
        // With a last argument given, generateJwt signs that text as a plaintext JWS, which jjwt's
        // own parser reads back with the secret's bytes.
        var plain = JwtHelp.generateJwt(SignatureAlgorithm.HS256, "secret", null, 60, "id-1", "ann", null, "hello");
        assertThat(Jwts.parser().setSigningKey("secret".getBytes()).parsePlaintextJws(plain).getBody()).isEqualTo("hello");
    }

    @Test
    void badTokensAndSecretsAreRefused() {
        var jwt = JwtHelp.generateJwt(SignatureAlgorithm.HS256, "secret", null, 60, "id-1", "ann", null, null);
        assertThatThrownBy(() -> JwtHelp.parseJwt(jwt, "other")).isInstanceOf(PRException.class);
        // The expiry comes from the claims passed in, set one second in the past.
        var expired = JwtHelp.generateJwt(SignatureAlgorithm.HS256, "secret", null, 0, "id-1", "ann",
                JwtHelp.getDefaultClaims("id-1", -1).setExpiration(new java.util.Date(System.currentTimeMillis() - 1000)), null);
        assertThatThrownBy(() -> JwtHelp.parseJwt(expired, "secret")).isInstanceOf(PRException.class);
        // A blank or empty secret fails at once with IllegalArgumentException, while a bad
        // signature or an expired token surfaces as PRException.
        assertThatThrownBy(() -> JwtHelp.generateJwt(SignatureAlgorithm.HS256, " ", null, 60, "id-1", "ann", null, null))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> JwtHelp.parseJwt(jwt, "")).isInstanceOf(IllegalArgumentException.class);
    }
}
