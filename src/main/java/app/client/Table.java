/*
 * Declares no methods; DatabaseAccessorImpl returns an AccountFileStore as this type.
 */
package app.client;

public interface Table {
}
