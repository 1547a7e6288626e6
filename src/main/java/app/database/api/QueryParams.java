/*
 * Collects named query parameters for RowContext.insert and update in two parallel
 * insertion-ordered maps: one holds each name's Java class, the other its value. Each adder writes
 * both maps under the same name and returns this, so calls chain. The put and add variants
 * delegate to addInteger, addString or addObject with the matching class.
 */
package app.database.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class QueryParams {

    /**
     * Adding a name again replaces its type and value but keeps its first position, because
     * LinkedHashMap keeps order on reinsertion.
     */
    public final Map<String, Class<?>> typeByName = new LinkedHashMap<>();

    public final Map<String, Object> valueByName = new LinkedHashMap<>();

    // The DAOs reach the same two maps under these names.
    public final Map<String, Class<?>> columnTypes = typeByName, types = typeByName;

    public final Map<String, Object> columnValues = valueByName, values = valueByName;

    public QueryParams addInteger(String name, Integer value) {

        typeByName.put(name, Integer.class);
        valueByName.put(name, value);

        return this;
    }

    public QueryParams addString(String name, String value) {

        typeByName.put(name, String.class);
        valueByName.put(name, value);

        return this;
    }

    public QueryParams addObject(String name, Object value, Class<?> type) {

        typeByName.put(name, type);
        valueByName.put(name, value);

        return this;
    }

    public QueryParams putInt(String name, Integer value) {
        return addInteger(name, value);
    }

    public QueryParams putLong(String name, Long value) {
        return addObject(name, value, Long.class);
    }

    public QueryParams putString(String name, String value) {
        return addString(name, value);
    }

    /**
     * A bare null value matches all three add overloads and will not compile; cast it or call a
     * put method.
     */
    public QueryParams add(String name, String value) {
        return addString(name, value);
    }

    public QueryParams add(String name, Integer value) {
        return addInteger(name, value);
    }

    public QueryParams add(String name, Long value) {
        return putLong(name, value);
    }

}
