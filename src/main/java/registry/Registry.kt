/*
 * Keeps one process-wide synchronized map of RegistryItem values keyed by string.
 */
package registry

import java.util.Collections
import java.util.HashMap

abstract class Registry {
    companion object {

        @JvmField
        val registry: MutableMap<String, RegistryItem> = Collections.synchronizedMap(HashMap())
        
    }
}
