/*
 * Base class whose protected helpers read typed values out of Jackson trees for subclasses. Each
 * helper delegates to one shared static JsonNodeService built around its own ObjectMapper, so it
 * needs no Spring wiring. The date, time and number helpers all go through mapToStringAttribute
 * and then parse the text. Any missing or unparsable value falls back to a default (the current
 * date or time, or zero) instead of failing.
 */
package tech.obmemex.core.libcoreservices.extension;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Objects;

import tech.obmemex.core.libcoreservices.service.impl.JsonNodeService;

public class AttributeMappings {

    /**
     * Static, so every subclass instance shares this one service and its private ObjectMapper
     * rather than the application's bean.
     */
    private static final JsonNodeService jsonService = new JsonNodeService(new ObjectMapper());

    protected Object mapAttribute(JsonNode jsonNode, String path, String dataType){
        return jsonService.mapAttributeFromJsonNode(jsonNode,path,dataType);
    }

    protected List<JsonNode> mapAttributeAsList(JsonNode jsonNode, String path){
        return jsonService.mapAttributeFromJsonNodeAsList(jsonNode,path);
    }

    protected Object getAttributeAsDataType(JsonNode data, String dataType){
        return jsonService.getAttributeAsDataType(data,dataType);
    }

    protected JsonNode getJsonAttribute(JsonNode jsonNode, String path){
        return jsonService.getJsonAttribute(jsonNode,path);
    }

    /**
     * A missing attribute comes back as "" from mapToStringAttribute, LocalDate.parse rejects it,
     * and the catch returns today's date.
     */
    protected LocalDate mapToLocalDateAttribute(JsonNode jsonNode, String path) {
        try {
            String value = mapToStringAttribute(jsonNode, path);
            return Objects.nonNull(value) ? LocalDate.parse(value) : LocalDate.now();
        } catch (Exception e) {
            return LocalDate.now();
        }
    }

    protected LocalDateTime mapToLocalDateTimeAttribute(JsonNode jsonNode, String path) {
        try {
            String value = mapToStringAttribute(jsonNode, path);
            return Objects.nonNull(value) ? LocalDateTime.parse(value) : LocalDateTime.now();
        } catch (Exception e) {
            return LocalDateTime.now();
        }
    }

    /**
     * Numeric JSON values come back as their text through asText, so {"n":42} gives "42"; missing
     * paths and failed lookups give "" rather than null.
     */
    protected String mapToStringAttribute(JsonNode jsonNode, String path) {
       String value = (String) mapAttribute(jsonNode, path, "String");
       return Objects.isNull(value) ? "" : value;

    }

    /**
     * The "boolean" mapping never yields null: a missing node maps to false, so the unboxing cast
     * here gets a value.
     */
    protected boolean mapToBooleanAttribute(JsonNode jsonNode, String path) {
        return (Boolean) mapAttribute(jsonNode, path, "boolean");
    }

    /**
     * Trace: {"n":"42"} or {"n":42} gives 42L; a missing "n" gives "", parseLong throws
     * NumberFormatException, and 0L is returned.
     */
    protected Long mapToLongAttribute(JsonNode jsonNode, String path) {
        try {
            String value = mapToStringAttribute(jsonNode, path);
            return Objects.nonNull(value) ? Long.parseLong(value) : 0L;
        } catch (Exception exception) {
            return 0L;
        }
    }

    protected Integer mapToIntegerAttribute(JsonNode jsonNode, String path) {
        try {
            String value = mapToStringAttribute(jsonNode, path);
            return Objects.nonNull(value) ? Integer.parseInt(value) : 0;
        } catch (Exception exception) {
            return 0;
        }
    }

    protected LocalTime mapToLocalTimeAttribute(JsonNode jsonNode, String path) {
        try {
            String value = mapToStringAttribute(jsonNode, path);
            return Objects.nonNull(value) ? LocalTime.parse(value) : LocalTime.now();
        } catch (Exception exception) {
            return LocalTime.now();
        }
    }
}
