/*
 * Declares no methods; Batch extends it without adding any.
 */
package app.client;

public interface Query {
}
