package app.logging

/**
 * A utility object to add a wrapper around TmoLog.
 */
object AppLog {
    //---------------------------------------------------------------------------------------------------------------
    fun d(msg: String?) { msg?.let { TmoLog.debug(it) } }
    fun logException(e:Exception?) { TmoLog.logThrowable(e) }
    //---------------------------------------------------------------------------------------------------------------
    /**
     * Enables a message to be logged on the error channel along with information about where the erroneous condition occurred.
     * @param[message] A message to be saved alongside caller details.
     */
    fun errorWithCaller(message: String?) {
        message?.let {
            val builder = StringBuilder()
            var caller: String? = ""
            try {
                var idx = -1
                for (elem in Thread.currentThread().stackTrace){
                    idx += 1
                    // Finds the first AppLog frame whose method name is in this list and takes the
                    // frame just after it as the caller. errorWithCaller and d are not in the
                    // list, so when none matches, caller stays empty.
                    if (elem.className == AppLog::class.java.name && elem.methodName in listOf("i", "v", "d", "w", "wtf", "e")) {
                        idx+=1
                        // Guards the index step past the matched frame; a fresh stack trace is
                        // fetched on each access, so its depth can differ from the one being
                        // iterated.
                        if (idx < Thread.currentThread().stackTrace.size){
                            caller = "${Thread.currentThread().stackTrace[idx].fileName}:${Thread.currentThread().stackTrace[idx].methodName}:${Thread.currentThread().stackTrace[idx].lineNumber}"
                        }
                        break
                    }
                }
            }catch (e:Exception){}
            // Output is "caller: message"; with no caller found it starts with ": ".
            TmoLog.error(builder.append(caller).append(": ").append(message).toString())
        }
    }
    //---------------------------------------------------------------------------------------------------------------
}
