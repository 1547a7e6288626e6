package com.valsaro.environmentsdk

import com.valsaro.exceptionhandlersdk.exception.ASDKException

/** Reads one configured value (a service URL) of an environment, such as "PROD". */
interface EnvironmentSdkAgent {
    @Throws(ASDKException::class)
    fun getEnvironmentConfig(envStr: String?, pathKey: String): String
}
