/*
 * Defines a logging API with five level methods, each taking an optional message and format
 * arguments, where warn and error also take a Throwable. The companion LogForest implements that
 * API itself and passes each call on, in array order, to each tree in its trees array, so callers
 * log through TreeLogger without holding concrete trees.
 */
package logging

class TreeLogger {

    abstract class AbsLogTree {
        private val tag = ThreadLocal<String>()

        abstract fun verbose(message: String?, vararg args: Any?)

        abstract fun warn(t: Throwable?, message: String?, vararg args: Any?)

        abstract fun info(message: String?, vararg args: Any?)

        abstract fun error(t: Throwable?, message: String?, vararg args: Any?)

        abstract fun debug(message: String?, vararg args: Any?)
    }

    // Forwards every call to all registered trees
    companion object LogForest : AbsLogTree() {

        private val treeList: MutableList<AbsLogTree> = mutableListOf()

        @JvmField
        @Volatile
        var trees: Array<AbsLogTree> = emptyArray()

        override fun verbose(message: String?, vararg args: Any?) {
            trees.forEach { tree ->
                tree.verbose(message, *args)
            }
        }

        override fun warn(t: Throwable?, message: String?, vararg args: Any?) {
            trees.forEach { tree ->
                tree.warn(t, message, *args)
            }
        }

        override fun info(message: String?, vararg args: Any?) {
            trees.forEach { tree ->
                tree.info(message, *args)
            }
        }

        override fun error(t: Throwable?, message: String?, vararg args: Any?) {
            trees.forEach { tree ->
                tree.error(t, message, *args)
            }
        }

        override fun debug(message: String?, vararg args: Any?) {
            trees.forEach { tree ->
                tree.debug(message, *args)
            }
        }
    }
}
