/*
 * Declares a BaseOperation subtype that adds no fields or methods.
 */
package dat.session;

public final class EmptyDatAction extends BaseOperation {
}
