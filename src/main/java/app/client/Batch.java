/*
 * Adds nothing to Query; RepositoriesImpl returns the network access point store as this type.
 */
package app.client;

public interface Batch extends Query {

}
