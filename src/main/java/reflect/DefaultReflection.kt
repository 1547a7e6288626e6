/*
 * Provides one shared ReflectionBase instance with no added members.
 */
package reflect

object DefaultReflection : ReflectionBase()
