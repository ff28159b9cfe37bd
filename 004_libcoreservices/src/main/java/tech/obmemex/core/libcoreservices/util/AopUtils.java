/*
 * Helpers for aspects around controller methods. They find the declared type of the @RequestBody
 * parameter by reflection, then pick the matching argument value from the join point. They also
 * read the current servlet request and its headers from Spring's thread-bound request context.
 * getRequestBody chains getMethod, findRequestBodyClassName and getParamFromMethodByClassName, and
 * the class holds no state.
 */
package tech.obmemex.core.libcoreservices.util;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class AopUtils {

  private AopUtils() {
  }

  public static String findRequestBodyClassName(Method method) {
    return Arrays.stream(method.getParameters())
      .filter(parameter -> parameter.isAnnotationPresent(RequestBody.class))
      .findFirst()
      .map(parameter -> parameter.getType().getName())
      .orElse("class not found");
  }


  public static Optional<HttpServletRequest>  getRequestContext() {
     // RequestContextHolder returns null on a thread with no bound request, which gives an empty
     // Optional here.
     return Optional.ofNullable((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).map(ServletRequestAttributes::getRequest);
  }

  // Falls back to an empty string when no argument matches the @RequestBody type
  public static Optional<Object> getRequestBody(JoinPoint joinPoint) {
   // The result is empty only when getMethod finds no method; otherwise it holds either the
   // argument or "".
   return  getMethod(joinPoint).map(method -> getParamFromMethodByClassName(joinPoint, findRequestBodyClassName(method)).orElse(""));
  }

  public static Optional<Method> getMethod(JoinPoint joinPoint) {
    // The signature is cast to MethodSignature, so this is meant for method-execution join points.
    MethodSignature signature = (MethodSignature) joinPoint.getSignature();
    Method method = signature.getMethod();
    return Optional.ofNullable(method);
  }

  public static Optional<Object> getParamFromMethodByClassName(JoinPoint joinPoint, String className) {
    // The isPresent check keeps resolveClassName from throwing on unknown names. Matching is by
    // assignability, in argument order: for body type Dto with args (headers, DtoSub instance),
    // the DtoSub instance is returned.
    return Optional.of(className)
      .filter(name -> ClassUtils.isPresent(name, null))
      .map(name -> ClassUtils.resolveClassName(name, null))
      .flatMap(type -> Arrays.stream(joinPoint.getArgs())
        .filter(arg -> Objects.nonNull(arg) && ClassUtils.isAssignableValue(type, arg))
        .findFirst());
  }


  public static Map<String, String> getHeaders(HttpServletRequest request) {
    Map<String, String> headers = new HashMap<>();
    // getHeader gives only the first value of a repeated header.
    request.getHeaderNames().asIterator().forEachRemaining(headerName -> headers.put(headerName, request.getHeader(headerName)));
    return headers;
  }

}
