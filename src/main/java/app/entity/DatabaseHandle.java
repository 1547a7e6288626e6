/*
 * Declares no methods; StorageService returns it from getHandle and accepts it in putHandle.
 */
package app.entity;

public interface DatabaseHandle {

}
