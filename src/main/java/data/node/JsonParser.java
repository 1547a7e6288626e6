/*
 * Defines the JSON operations the app relies on: binding text to lists or single values of a
 * class, parsing text into node trees, and writing objects as JSON.
 */
package data.node;

import java.util.LinkedList;
import java.util.List;

/**
 * Universal interface for parsing json and generating json.
 */
public interface JsonParser {

    public <T> LinkedList<T> getLinkedList(String json, Class<T> clazz);
    public <T> List<T> getList(String json, Class<T> innerClazz);
    public JsonArray getArray(String json);
    public JsonObject getObject(String json);
    public String toJson(Object object);
    public<T> T getAs(String json, Class<T> clazz);
}
