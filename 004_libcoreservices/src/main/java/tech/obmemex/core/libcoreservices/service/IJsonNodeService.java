/*
 * Contract for reading attributes out of Jackson trees by dotted field path, parsing JSON text,
 * and converting nodes to types chosen by name.
 */
package tech.obmemex.core.libcoreservices.service;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public interface IJsonNodeService {
    Object mapAttributeFromJsonNode(JsonNode jsonNode, String path, String dataType);

    JsonNode getJsonNodeFromString(final String json);

    List<JsonNode> mapAttributeFromJsonNodeAsList(JsonNode jsonNode, String path);

    Object getAttributeAsDataType(JsonNode data, String dataType);

    JsonNode getJsonAttribute(JsonNode jsonNode, String path);
}
