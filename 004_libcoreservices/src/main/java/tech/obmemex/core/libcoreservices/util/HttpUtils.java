/*
 * A Spring component that wraps RestTemplate for outbound calls. Each call logs the request, runs
 * exchange with the response body read as a String, and logs the status and body. It then passes
 * the ResponseEntity to the caller's callback, which maps it to the result type. Exceptions from
 * exchange are not caught, so the callback runs only after exchange returns. The request body
 * appears in the log only when the property below is enabled.
 */
package tech.obmemex.core.libcoreservices.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

import tech.obmemex.core.libcorelogging.Logger;

@Component
@RequiredArgsConstructor
public class HttpUtils {

  private final Logger logger;

  private final RestTemplate restTemplate;
  private final ObjectMapper objectMapper;

  /**
   * Defaults to false when the property is absent.
   */
  @Value("${lib.core.services.http.utils.show-request-before-send:false}")
  private boolean showRequestBeforeSend;

  public <T, R> R makeHttpRequestWithBody(T requestDto, String url, HttpMethod httpMethod, HttpHeaders headers, String baseLog, Function<ResponseEntity<String>,R> responseCallBack) {
    // Placeholders are positional, and the body part is "" unless request logging is enabled.
    logger.info("{0} - [{1}] {2} {3}", baseLog, httpMethod.name(), url, toJson(requestDto));
    ResponseEntity<String> response = restTemplate.exchange(url, httpMethod, new HttpEntity<>(requestDto, headers), String.class);
    logger.info("{0} - http response from  {1}, status:{2} , response body :{3}", baseLog, url, response.getStatusCode(), response.getBody());
    return responseCallBack.apply(response);
  }

  public <R> R makeGetHttpRequest(String url, HttpHeaders headers, String baseLog, Function<ResponseEntity<String>,R>  responseCallBack) {
    logger.info("{0} - [GET] {1} ", baseLog, url);
    // The HttpEntity carries only headers, with no body.
    ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    logger.info("{0} - http response from  {1}, status:{2} , response body :{3}", baseLog, url, response.getStatusCode(), response.getBody());
    return responseCallBack.apply(response);
  }

  // The request body is only serialized for logging when enabled by configuration
  private <T> String toJson(T object) {
    try {
      // Any serialization failure yields "", so logging never stops the request from being sent.
      return showRequestBeforeSend ? objectMapper.writeValueAsString(object) : "";
    } catch (Exception e) {
      return "";
    }
  }


}
