/*
 * Empty class with no members; it does not extend PermissionHandler.
 */
package app.permissions;

public class EmptyPermissionHandler {
}
