package tech.obmemex.core.example;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import tech.obmemex.core.libcoreservices.util.HttpUtils;

@RestController
@RequestMapping("/example")
@RequiredArgsConstructor
public class ExampleController {

    private final HttpUtils httpUtils;

    @Value("${example.downstream-url}")
    private String downstreamUrl;

    @GetMapping("/items")
    public ResponseEntity<Map<String, Object>> items(Pageable pageable) {
        return ResponseEntity.ok(Map.of(
                "offset", pageable.getPageNumber(),
                "limit", pageable.getPageSize(),
                "sort", pageable.getSort().toString()));
    }

    @GetMapping("/forward")
    public ResponseEntity<String> forward() {
        return ResponseEntity.ok(httpUtils.makeGetHttpRequest(downstreamUrl, new HttpHeaders(), "Forward",
                ResponseEntity::getBody));
    }
}
