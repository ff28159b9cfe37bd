/*
 * Names one attribute and the message about it, built through Lombok's builder.
 */
package tech.obmemex.core.libcorebase.entity;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class Validation {
    private String attribute;
    private String message;
}
