package app.singleton

class InstanceHolder {
    companion object {
        /**
         * Volatile makes a fully built instance visible to other threads; the second null check
         * under the lock stops a duplicate instance.
         */
        @Volatile
        @JvmField
        var instance: InstanceHolder? = null

        // Double-checked lazy creation of the shared instance
        fun getInstance() = instance ?: synchronized(this) {
            instance ?: InstanceHolder().also { instance = it }
        }
    }
}
