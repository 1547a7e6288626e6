/*
 * A marker interface with no members, for values stored in Registry.
 */
package registry

interface RegistryItem
