/*
 * Implements the JSON helpers used by AttributeMappings and other callers. getJsonAttribute walks
 * a dotted path of field names. getAttributeAsDataType then turns the node it finds into a Java
 * value by looking up a converter in the DATA_TYPE table. mapAttributeFromJsonNode chains the two.
 * Every method turns failures into null or an empty list instead of throwing, so callers must
 * handle absent results.
 */
package tech.obmemex.core.libcoreservices.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.StreamSupport;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import tech.obmemex.core.libcoreservices.service.IJsonNodeService;

@RequiredArgsConstructor
@Service
public class JsonNodeService implements IJsonNodeService {
    private final ObjectMapper objectMapper;

    /**
     * Converters keyed by type name. Boxed keys map a missing node to null, while "boolean" and
     * "int" map it to false and 0. The keys are case sensitive, so "Boolean" and "boolean" behave
     * differently.
     */
    private static final Map<String,
            Function<JsonNode, ?>> DATA_TYPE = Map.ofEntries(
            Map.entry(
                    "String",
                    jsonNode -> Objects.isNull(jsonNode) ? null : jsonNode.asText()
            ),
            Map.entry(
                    "Boolean",
                    jsonNode -> Objects.isNull(jsonNode) ? null : jsonNode.asBoolean()
            ),
            Map.entry(
                    "boolean",
                    jsonNode -> Objects.nonNull(jsonNode) && jsonNode.asBoolean()
            ),
            Map.entry(
                    "Integer",
                    jsonNode -> Objects.isNull(jsonNode) ? null : jsonNode.asInt()
            ),
            Map.entry(
                    "int",
                    jsonNode -> Objects.isNull(jsonNode) ? 0 : jsonNode.asInt()
            ),
            Map.entry(
                    "Long",
                    jsonNode -> Objects.isNull(jsonNode) ? null : jsonNode.asLong()
            ),
            Map.entry(
                    "Double",
                    jsonNode -> Objects.isNull(jsonNode) ? null : jsonNode.asDouble()
            ),
            Map.entry(
                    "Float",
                    jsonNode -> Objects.isNull(jsonNode) ? null : (float) jsonNode.asDouble()
            ),
            Map.entry(
                    "BigDecimal",
                    jsonNode -> Objects.isNull(jsonNode) ? null : new BigDecimal(jsonNode.asText())
            ),
            Map.entry(
                    "LocalDate",
                    jsonNode -> Objects.isNull(jsonNode) ? null : LocalDate.parse(jsonNode.asText())
            ),
            Map.entry(
                    "LocalDateTime",
                    jsonNode -> Objects.isNull(jsonNode) ? null : LocalDateTime.parse(jsonNode.asText())
            )
    );

    @Override
    public Object mapAttributeFromJsonNode(JsonNode jsonNode, String path, String dataType) {
        return getAttributeAsDataType(getJsonAttribute(jsonNode, path), dataType);
    }

    @Override
    public JsonNode getJsonNodeFromString(final String json){
        JsonNode jsonNode;
        try {
            jsonNode = objectMapper.readTree(json);
        } catch (JsonProcessingException e) {
            jsonNode = null;
        }
        return jsonNode;
    }

    @Override
    public List<JsonNode> mapAttributeFromJsonNodeAsList(JsonNode jsonNode, String path) {
        JsonNode data = getJsonAttribute(jsonNode, path);
        return Objects.isNull(data) ? Collections.emptyList() : StreamSupport
                .stream(data.spliterator(), false)
                .toList();
    }

    @Override
    public Object getAttributeAsDataType(JsonNode data, String dataType){
        try {
            return DATA_TYPE.get(dataType).apply(data);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public JsonNode getJsonAttribute(JsonNode jsonNode, String path) {
        try {
            if (!path.contains(".")) {
                return jsonNode.get(path);
            }
            String[] paths = path.split("\\.");
            for (String pathLevel : paths) {
                jsonNode = jsonNode.get(pathLevel);
            }
            return jsonNode;
        } catch (final Exception ex) {
            return null;
        }
    }
}
