/*
 * Resolves a configuration value for an environment and path key, caching values in
 * EnvironmentPref under keys of the form ASDK_ENVIRONMENT_<environment>_<pathKey>.
 * getEnvironmentConfig reads the cached key when it is present and otherwise calls
 * loadEnvironmentConfigurations. That method parses the assets JSON file, takes the object for the
 * environment under "Config" and writes each of its entries into the preferences. The last
 * requested environment name and the preferences handle are shared state, guarded by synchronizing
 * on this object.
 */
package com.valsaro.environmentsdk

import androidx.annotation.Keep
import com.google.gson.Gson
import com.valsaro.environmentsdk.utils.EnvironmentPref
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.io.SDKIOException
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONException
import org.json.JSONObject
import exception.factory.ExceptionFactory

@Keep
object EnvironmentSdkImpl: EnvironmentSdkAgent {
    private const val prodSites = "https://eas3.msg."
    private const val ppdSites = "https://stg1.ent.pc."

    private const val FAILED_URL = ""

    /**
     * Holds the environment last passed to getEnvironmentConfig; a repeat call for the same one
     * reuses the stored preferences handle.
     */
    private var currentEnvironmentName = AtomicReference<String>()
    const val PREFERENCE_SUFFIX = "ASDK_ENVIRONMENT"

    private var envPrefs: EnvironmentPref? = null

    @Throws(ASDKException::class)
    override fun getEnvironmentConfig(envStr: String?, pathKey: String): String {
        var logString = "environment : $envStr, pathKey:$pathKey,"
        var envConfig: String? = FAILED_URL
        // Example: envStr "QA2" and pathKey "base" give "ASDK_ENVIRONMENT_QA2_base", the same form
        // that loadEnvironmentConfigurations writes.
        val envKey = "ASDK_ENVIRONMENT_${envStr}_$pathKey"
        if (envStr == null) {
            throw ExceptionFactory.getInstance().createInputException(ExceptionCode.MISSING_INPUT,"Given Input value is Null")
        }
        synchronized(this){
            if (currentEnvironmentName.get()!=null && (envStr == currentEnvironmentName.get())) {
                // If envPrefs is still null, this block is skipped and the code below fetches it;
                // a null read here returns FAILED_URL without loading the file.
                envPrefs?.let{
                    return it.readString(envKey) ?: FAILED_URL
                }
            }
            try {
                currentEnvironmentName.set(envStr)
                val context = AsdkContextProvider.getContext()
                envPrefs = EnvironmentPref.getInstance(context)
                if (envPrefs != null) {
                    logString += " key:$envKey,"
                    if (envPrefs!!.contains(envKey)) {
                        envConfig = envPrefs!!.readString(envKey)
                    } else {
                        // The first call for an uncached environment loads the file, then reads the
                        // key just written.
                        loadEnvironmentConfigurations(envPrefs!!, envStr)
                        envConfig = envPrefs!!.readString(envKey)
                    }
               }
            }catch (exception: Exception){
                throw ExceptionFactory.getInstance().createException(ExceptionCode.NULL_VALUE, exception.message + ", " + logString)
            }
         }
        return envConfig ?: FAILED_URL
    }

    @Throws(ASDKException::class)
    fun loadEnvironmentConfigurations(environmentPref: EnvironmentPref, environment: String, fileName: String = "environment.json") {
        try {
            val context = AsdkContextProvider.getContext()
            val reader = context.assets?.open(fileName)?.bufferedReader()
            val fileContents = reader.use { it?.readText() }
            // When context.assets is null, fileContents is null and nothing is written, so the
            // caller's read after this returns null.
            if (fileContents != null) {
                val jObject = JSONObject(fileContents)
                val config: JSONObject =  jObject.getJSONObject("Config")
                val envConfig = config.getJSONObject(environment)
                val gson = Gson()
                val map = gson.fromJson(envConfig.toString(), HashMap::class.java)
                AsdkContextProvider.getContext()
                map.forEach {
                    val key = "ASDK_ENVIRONMENT_" +environment +"_"+  it.key
                    // Existing keys are not overwritten, so values already stored for this
                    // environment take precedence over the file contents.
                    if(!environmentPref.contains(key)){
                        AsdkLog.d("Writing key: $key")
                        environmentPref.writeString(key,it.value.toString())
                     }

                }
            }
        } catch (exception: IOException) {
            ExceptionFactory.getInstance()
            throw SDKIOException(exception, exception.message ?: "An error has occurred")
        } catch (error: JSONException) {
            throw ExceptionFactory.getInstance().createException(ExceptionCode.PARSE, error.message)

        } catch (error: NullPointerException) {
            throw ExceptionFactory.getInstance().createException(ExceptionCode.NULL_VALUE, error.message)

        }
    }
}
