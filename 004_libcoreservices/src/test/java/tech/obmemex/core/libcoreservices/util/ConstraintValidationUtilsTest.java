/*
 * Tests ConstraintValidationUtils.validateHeader. It runs Jakarta Bean Validation on an object and
 * turns any violations into a ValidationError with status and code UNPROCESSABLE_CONTENT. The
 * error's entity name is the object's simple class name, and it holds one Validation per violated
 * attribute.
 */
package tech.obmemex.core.libcoreservices.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import tech.obmemex.core.libcorebase.entity.ValidationError;
import tech.obmemex.core.libcorebase.enums.ErrorCode;
import tech.obmemex.core.libcorebase.enums.ErrorStatus;

class ConstraintValidationUtilsTest {

    /**
     * The invalid instance breaks both constraints: traceId " " is blank and origin "abcd" is
     * longer than 3.
     */
    record Headers(@NotBlank String traceId, @Size(max = 3) String origin) { }

    /**
     * Uses the default validation provider found on the classpath.
     */
    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    @Test
    void violationsGiveAValidationErrorWithOneValidationEach() {
        ValidationError error = assertThrows(ValidationError.class,
                () -> ConstraintValidationUtils.validateHeader(validator, new Headers(" ", "abcd")));
        assertEquals(ErrorStatus.UNPROCESSABLE_CONTENT, error.getStatus());
        assertEquals(ErrorCode.UNPROCESSABLE_CONTENT, error.getCode());
        assertEquals("Headers", error.getEntityName());
        // Collectors.toMap throws on a duplicate key, so this also checks that no attribute gets
        // two Validations.
        Map<String, String> messages = error.getValidations().stream().collect(Collectors.toMap(
                tech.obmemex.core.libcorebase.entity.Validation::getAttribute,
                tech.obmemex.core.libcorebase.entity.Validation::getMessage));
        assertEquals(Set.of("traceId", "origin"), messages.keySet());
        // Each message must be real constraint text, not blank.
        assertFalse(messages.values().stream().anyMatch(String::isBlank));
    }

    @Test
    void validObjectPasses() {
        assertDoesNotThrow(() -> ConstraintValidationUtils.validateHeader(validator, new Headers("t-1", "web")));
    }
}
