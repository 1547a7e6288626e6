/*
 * Declares an empty abstract base type with no fields or methods.
 */
package dat.session;

public abstract class DatOperationBase {
}
