/*
 * Declares no methods; RepositoriesImpl returns the ResourceStatisticDao store as this type.
 */
package app.client;

public interface ResourceStatisticReader {
}
