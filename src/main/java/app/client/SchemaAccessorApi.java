/*
 * Hands out the SchemaTable store; SchemaAccessor builds it once on demand.
 */
package app.client;

public interface SchemaAccessorApi {

    SchemaTable getSchemaTable();

}
