/*
 * Mutable record of one log entry that Jackson writes as the JSON line; because of NON_NULL,
 * fields left null are omitted from the output.
 */
package tech.obmemex.core.libcorelogging;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class LoggingContext {
    /**
     * Static, so it is neither a builder nor a constructor parameter; getSignature exposes it as a
     * "signature" JSON property.
     */
    private static final String SIGNATURE = LoggingContext.class.getSimpleName();
    private String traceId;

    private String resourceName;
    private String resourceValue;
    private String className;
    private String methodName;
    private Integer lineNumber;
    private String userAgent;

    private String severity;
    private String message;
    private Map<String, Object> attributes;
    /**
     * Written to seconds only, so the fractional seconds of LocalDateTime.now() are dropped.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private LocalDateTime timestamp;

    @JsonProperty
    public String getSignature() {
        return SIGNATURE;
    }

}
