/*
 * Overrides the parent handler's status-only rejection. When the security firewall rejects a
 * request, it logs the reason and returns 400 with a small JSON body. The body holds the numeric
 * code and a fixed message, so clients never see the rejection details.
 */
package tech.obmemex.core.libcoresecurity.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.web.firewall.HttpStatusRequestRejectedHandler;
import org.springframework.security.web.firewall.RequestRejectedException;

@AllArgsConstructor
public class CustomHttpStatusRequestRejectedHandler extends HttpStatusRequestRejectedHandler {

  /**
   * The fixed client-facing text is the same for every rejection, whatever the firewall's actual
   * reason.
   */
  public static final String COMMON_HANDLER_ILLEGAL_ARGUMENT_EXCEPTION = "Parametros de entrada ilegales";
  private final ObjectMapper objectMapper;
  private static final String CODE = "code";
  private static final String MESSAGE = "message";

  private static final Logger logger =
      LoggerFactory.getLogger(CustomHttpStatusRequestRejectedHandler.class);

  @Override
  public void handle(HttpServletRequest request, HttpServletResponse response,
      RequestRejectedException requestRejectedException) throws IOException {
    // The same rejection text is logged twice, at warn and at error level.
    logger.warn(requestRejectedException.getMessage());
    logger.error(requestRejectedException.getLocalizedMessage());
    response.setStatus(HttpStatus.BAD_REQUEST.value());
    response.setContentType("application/json");
    // Map.of has an unspecified iteration order, so the order of code and message in the JSON may
    // vary.
    response.getWriter().write(
        objectMapper.writeValueAsString(
            Map.of(CODE, HttpStatus.BAD_REQUEST.value(), MESSAGE, COMMON_HANDLER_ILLEGAL_ARGUMENT_EXCEPTION)
        )
    );
    // Flushing commits the status, content type and body to the client.
    response.getWriter().flush();
  }

}
