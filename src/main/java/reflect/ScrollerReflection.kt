/*
 * Exposes one field name constant as a static Java field.
 */
package reflect

@Suppress("Reflection")
interface ScrollerReflection {
    companion object {
        @JvmField
        val scrollerFieldName = 
            
            "mScroller"
    }
}
