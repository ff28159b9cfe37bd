/*
 * Extracts one claim from a bearer token as an Optional string. Any failure during decoding or
 * reading the claim becomes an empty result.
 */
package tech.obmemex.core.libcoresecurity.utils;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Optional;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class JwtUtils {

  public static Optional<String> getFieldFromPayload(String jwt, String fieldName) {
    log.info("Getting {} from jwt", fieldName);
    try {
      // The replace call removes every "Bearer " occurrence in the string, not just a leading one.
      DecodedJWT decodedJWT = JWT.decode(jwt.replace("Bearer ", ""));
      // If the claim yields null, Optional.of throws and the catch returns empty.
      return Optional.of(decodedJWT.getClaim(fieldName).asString());
    } catch (Exception e) {
      log.error("Failed to retrieve {}, error: {}", fieldName, e.getMessage());
      return Optional.empty();
    }
  }

}
