/*
 * The codes a BaseError can carry; UncodedError leaves the code null.
 */
package tech.obmemex.core.libcorebase.enums;

public enum ErrorCode {
    INTERNAL_SERVER_ERROR, UNPROCESSABLE_CONTENT
}
