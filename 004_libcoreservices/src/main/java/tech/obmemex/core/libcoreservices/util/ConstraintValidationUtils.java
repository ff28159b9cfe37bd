/*
 * Converts Bean Validation constraint violations into the project's ValidationError, always with
 * UNPROCESSABLE_CONTENT status and code. Each violation becomes one Validation entry holding its
 * property path and message. validateHeader validates an object and throws under the entity name
 * "Headers", while getValidationError accepts any entity name.
 */
package tech.obmemex.core.libcoreservices.util;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validator;

import java.util.List;
import java.util.Set;

import tech.obmemex.core.libcorebase.entity.Validation;
import tech.obmemex.core.libcorebase.entity.ValidationError;
import tech.obmemex.core.libcorebase.enums.ErrorCode;
import tech.obmemex.core.libcorebase.enums.ErrorStatus;

public class ConstraintValidationUtils {

  private static final String ENTITY_NAME_ERROR_HEADER = "Headers";

  private ConstraintValidationUtils() { }

  public static void validateHeader(
    Validator validator,
    Object object
  ) throws ValidationError {
    Set<ConstraintViolation<Object>> violations = validator.validate(object);
    // An empty violation set means the object is valid, and the method returns normally.
    if (Boolean.FALSE.equals(violations.isEmpty())) {
      throw getValidationErrorHeaders(violations);
    }
  }

  public static ValidationError getValidationErrorHeaders(
    Set<ConstraintViolation<Object>> violations
  ) {
    return getValidationError(violations, ENTITY_NAME_ERROR_HEADER);
  }

  public static ValidationError getValidationError(
    Set<ConstraintViolation<Object>> violations,
    String entityName
  ) {
    return  new ValidationError(
      ErrorStatus.UNPROCESSABLE_CONTENT,
      "Error in Dto",
      ErrorCode.UNPROCESSABLE_CONTENT,
      entityName,
      constraintViolationsToValidationErrorList(violations)
    );
  }

  public static List<Validation> constraintViolationsToValidationErrorList(
    Set<ConstraintViolation<Object>> validationToWhiteList
  ) {
    // List order follows the set's iteration order, which is not fixed for an unordered Set.
    return validationToWhiteList.stream()
      .map(ConstraintValidationUtils::constraintViolationToValidation).toList();
  }

  public static Validation constraintViolationToValidation(
    ConstraintViolation<?> fieldError
  ) {
    // The path is the field path as text, such as "traceId", or "address.city" for a nested
    // property.
    String attributeName = fieldError
      .getPropertyPath()
      .toString();

    return Validation.builder()
      .attribute(attributeName)
      .message(fieldError.getMessage())
      .build();
  }


}
