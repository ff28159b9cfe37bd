/*
 * Plain data holder for four string credential fields; Lombok generates the getters, a builder and
 * both constructors, with no validation.
 */
package tech.obmemex.core.libcoreservices.dto.secretmanager;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CredentialsDto {
    private String clientId;
    private String secretId;
    private String key;
    private String secret;
}
