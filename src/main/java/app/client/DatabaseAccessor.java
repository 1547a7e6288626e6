/*
 * Hands out the Table store; DatabaseAccessorImpl builds it on demand.
 */
package app.client;

public interface DatabaseAccessor {

    Table getTable();
}
