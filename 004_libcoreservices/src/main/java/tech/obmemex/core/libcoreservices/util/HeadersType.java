/*
 * Header names that carry a trace id, with x-trace-id listed before cf-ray.
 */
package tech.obmemex.core.libcoreservices.util;

import java.util.List;

public class HeadersType {

  public static final String TRACE_ID_HEADER = "x-trace-id";

  public static final List<String> TRACE_ID_HEADERS_OPTIONS = List.of(TRACE_ID_HEADER, "cf-ray");

  private HeadersType() {
  }
}
