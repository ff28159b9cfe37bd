package tech.obmemex.core.libcorebase.entity;

import java.util.List;

import lombok.Getter;

import tech.obmemex.core.libcorebase.enums.ErrorCode;
import tech.obmemex.core.libcorebase.enums.ErrorStatus;

/**
 * Error of an entity whose attributes break their constraints, one {@link Validation} per broken constraint
 */
@Getter
public class ValidationError extends BaseError {
    private final String entityName;
    private final List<Validation> validations;

    public ValidationError(ErrorStatus status, String message, ErrorCode code, String entityName,
                           List<Validation> validations) {
        super(status, message, code);
        this.entityName = entityName;
        this.validations = validations;
    }
}
