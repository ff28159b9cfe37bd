package tech.obmemex.core.libcoreservices.aspect.headervalidations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type or method whose requests are checked for a header that may be required depending on the
 * request host, read from the header named by {@link #originHeader()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE,ElementType.METHOD})
public @interface EvaluateIfHeaderIsRequiredByRequestHost {
    String headerToEvaluate() default "";
    String originHeader() default "origin";
}
