/*
 * Tests that JwtUtils.getFieldFromPayload reads one claim from a token, with or without the
 * "Bearer " prefix. It returns an empty Optional for a missing claim, an undecodable token or a
 * null header.
 */
package tech.obmemex.core.libcoresecurity.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class JwtUtilsTest {

    /**
     * JwtUtils is given no key, so these cases depend only on decoding the payload, not on the
     * HMAC signature.
     */
    private static final String TOKEN = JWT.create().withClaim("sub", "user-42").sign(Algorithm.HMAC256("key"));

    @Test
    void readsTheClaimOfABearerToken() {
        assertEquals(Optional.of("user-42"), JwtUtils.getFieldFromPayload("Bearer " + TOKEN, "sub"));
        assertEquals(Optional.of("user-42"), JwtUtils.getFieldFromPayload(TOKEN, "sub"));
    }

    @Test
    void missingOrBadTokenOrClaimGivesEmpty() {
        assertEquals(Optional.empty(), JwtUtils.getFieldFromPayload("Bearer " + TOKEN, "email"));
        assertEquals(Optional.empty(), JwtUtils.getFieldFromPayload("Bearer not-a-jwt", "sub"));
        assertEquals(Optional.empty(), JwtUtils.getFieldFromPayload(null, "sub"));
    }
}
