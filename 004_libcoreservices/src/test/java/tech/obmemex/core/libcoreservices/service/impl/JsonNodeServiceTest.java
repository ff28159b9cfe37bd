/*
 * Tests JsonNodeService, which reads a value from one parsed sample document by a dotted path and
 * converts it to a type named by a string, and the AttributeMappings helpers built on it. The
 * cases cover each type name, including the primitive spellings. Their fallbacks are null for
 * boxed and unknown types and 0 or false for primitives. They also cover list reads and the
 * separate fallbacks the AttributeMappings helpers use.
 */
package tech.obmemex.core.libcoreservices.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import tech.obmemex.core.libcoreservices.extension.AttributeMappings;

class JsonNodeServiceTest {

    private final JsonNodeService service = new JsonNodeService(new ObjectMapper());
    /**
     * Some values are stored as strings ("true", "10.25") and converted on read. The id 9000000000
     * is above the int maximum of 2147483647, so the Long conversion is really tested.
     */
    private final JsonNode json = service.getJsonNodeFromString("""
            {"user": {"name": "Ana", "active": "true", "age": 31, "id": 9000000000,
                      "score": 4.5, "amount": "10.25", "born": "1990-05-01", "seen": "2024-01-02T03:04:05",
                      "tags": ["a", "b"]}}
            """);

    /**
     * The path is split on dots, so "user.age" walks to "user" and then "age".
     */
    private Object read(String path, String dataType) {
        return service.mapAttributeFromJsonNode(json, path, dataType);
    }

    @Test
    void readsDottedPathsAsEachType() {
        assertEquals("Ana", read("user.name", "String"));
        assertEquals(true, read("user.active", "Boolean"));
        // The lower-case primitive names "boolean" and "int" give the same values as the boxed
        // names.
        assertEquals(true, read("user.active", "boolean"));
        assertEquals(31, read("user.age", "Integer"));
        assertEquals(31, read("user.age", "int"));
        assertEquals(9000000000L, read("user.id", "Long"));
        assertEquals(4.5, read("user.score", "Double"));
        // 4.5 can be held exactly as a float, so it compares equal to 4.5f.
        assertEquals(4.5f, read("user.score", "Float"));
        assertEquals(new BigDecimal("10.25"), read("user.amount", "BigDecimal"));
        assertEquals(LocalDate.of(1990, 5, 1), read("user.born", "LocalDate"));
        assertEquals(LocalDateTime.of(2024, 1, 2, 3, 4, 5), read("user.seen", "LocalDateTime"));
        // The list read returns the nodes themselves, so they are turned into text before
        // comparing.
        assertEquals(List.of("a", "b"), service.mapAttributeFromJsonNodeAsList(json, "user.tags").stream().map(JsonNode::asText).toList());
    }

    @Test
    void missingOrUnparsableValuesGiveTheTypeFallback() {
        // A missing node in the middle of the path ("missing", then "deeper") gives null instead
        // of an exception.
        assertNull(read("user.missing.deeper", "String"));
        assertNull(read("user.missing", "Integer"));
        // Primitive type names fall back to 0 and false where boxed names give null.
        assertEquals(0, read("user.missing", "int"));
        assertEquals(false, read("user.missing", "boolean"));
        // Text that is not a date, and an unknown type name, both give null.
        assertNull(read("user.name", "LocalDate"));
        assertNull(read("user.name", "UnknownType"));
        assertEquals(List.of(), service.mapAttributeFromJsonNodeAsList(json, "user.missing"));
        // Malformed JSON gives null instead of an exception.
        assertNull(service.getJsonNodeFromString("{not json"));
    }

    @Test
    void attributeMappingsSubclassesMapWithTheirFallbacks() {
        // AttributeMappings is subclassed locally so check() can call the helpers it inherits
        // directly.
        class UserMappings extends AttributeMappings {
            void check() {
                assertEquals("Ana", mapToStringAttribute(json, "user.name"));
                // These fallbacks differ from the service's: "" for strings, 0 for integers, and
                // today's date for an unparsable date.
                assertEquals("", mapToStringAttribute(json, "user.missing"));
                assertEquals(31, mapToIntegerAttribute(json, "user.age"));
                assertEquals(0, mapToIntegerAttribute(json, "user.name"));
                assertEquals(9000000000L, mapToLongAttribute(json, "user.id"));
                assertEquals(true, mapToBooleanAttribute(json, "user.active"));
                assertEquals(LocalDate.of(1990, 5, 1), mapToLocalDateAttribute(json, "user.born"));
                assertEquals(LocalDate.now(), mapToLocalDateAttribute(json, "user.name"));
                assertEquals(2, mapAttributeAsList(json, "user.tags").size());
            }
        }
        new UserMappings().check();
    }
}
