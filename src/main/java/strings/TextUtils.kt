package strings

/**
 * Returns `true` if `str` is `null`, empty ({@code ""}), or consisting of only chars ranging char
 * code values `0x0000..0x0020`.
 */
fun isBlank(str: String?): Boolean {
    // A null string counts as blank.
    if (str != null) {
        var s = 0
        var e = str.length - 1
        var startFound = false

        while (s <= e) {
            // Any char at or below a space counts as blank, including control characters.
            val spaceFound = if (startFound) str[e] <= ' ' else str[s] <= ' '
            if (startFound) {
                if (spaceFound) e-- else break
            }
            else {
                if (spaceFound) s++ else startFound = true
            }
        }
        // Once a non-blank char is found the kept range is not empty, so this returns false.
        if (str.subSequence(s, e + 1).toString().isNotEmpty())
            return false
    }
    return true
}

fun isNotBlank(str: String?): Boolean = !isBlank(str)
