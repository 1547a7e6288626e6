/*
 * Empty subclass of EmptyPermissionHandler with no members of its own.
 */
package app.permissions;

public class PermissionFactory extends EmptyPermissionHandler {
}
