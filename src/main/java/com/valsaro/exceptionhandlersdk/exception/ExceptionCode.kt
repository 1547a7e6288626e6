/*
 * Lists the SDK's error cases, each pairing a numeric string code with a short description. Lookup
 * from a code string back to its constant goes through a map filled once when the companion object
 * loads. The three lookup functions are aliases for one map read, and each returns null for an
 * unknown code.
 */
package com.valsaro.exceptionhandlersdk.exception

import java.util.HashMap

enum class ExceptionCode(val errorCode: String, val errorDescription: String,) {
   /**
    * These codes echo HTTP status values, alongside 4003 to 4005. Matching is by exact string, so
    * "400" and "4000" are different keys.
    */
   BAD_REQUEST("400", "bad request"), FALLBACK_LOGIN("401", "fall back login"), AUTHORIZATION_REQUEST_EXCEPTION(
      "4004", "Invalid Authorization header"
   ),
   FORBIDDEN_REQUEST("403", "forbidden request"), IAM_ACCOUNT_NOT_FOUND("404", "IAM Account is not found for the given userId"), NO_LOCK(
      "500", "no lock"
   ),
   SERVER_ERROR_EXCEPTION("4005", "Internal Server Error."), SERVER_ACTIONS("200", "server actions"), NETWORK_AUTH_NO_PROFILE_FOUND(
      "4003", "No Profile found for this user"
   ),
   MISSING_INPUT("1001", "Missing USER_ID"), MISSING_APPLICATION_CONTEXT(
      "1002", "Requires Application Context"
   ),
   /**
    * Codes 100 to 131 run in sequence, except 101, which no constant uses.
    */
   NO_NETWORK("100", "No Network Connections! Try again later."), USER_CLOSED_UI("102", "User closed UI"), NOK_NOK_SERVER_DOWN(
      "103", "server down"
   ),
   BAD_DEVICE("104", "bad device"), NO_SESSION("105", "no session"), BIO_NOT_ENABLED(
      "106", "bio not enabled"
   ),
   BIO_ALREADY_REGISTERED("107", "bio already registered"), BIO_NOT_ENROLLED("108", "bio not enrolled"), BIO_NOT_REGISTERED(
      "109", "bio not registered"
   ),
   NO_FCM_ID("110", "no fcm push"), FCM_TIME_OUT("111", "fcm timeout"), NO_DEVICE_AUTH_TOKEN(
      "112", "no device auth token"
   ),
   NO_SIT_MOBILE_CONNECTION("113", "sit mobile connection"), NO_REMOTE_COMMUNICATION(
      "114", "remote agent"
   ),
   INVALID_ARGUMENTS("115", "invalid arguments"), NOT_ME_USER_BIO_REGISTER("116", "bio not me registered"), TOO_MAY_DAT_CALLS(
      "117", "too may dat calls"
   ),
   DAT_ALREADY_EXISTS("118", "already have dat"), UNSUPPORTED_USER("119", "unsupported user"), LOGIN_PROGRESS(
      "120", "wait for task to finish"
   ),
   NO_CARRIER_PRIVILEGES("121", "no carrier privileges"), NO_AKA_TOKEN("122", "no carrier token"), NO_WEB_VIEW(
      "123", "webview not installed"
   ),
   NO_KEY_FOUND("124", "No Key Found"), TIME_NOT_AVAILABLE("125", "Time not available"), NO_LTE_NETWORK(
      "126", "LTE network unavailable"
   ),
   QR_CODE_GENERATOR("127", "QR Code Writer Exception"), UN_SUPPORTED_SPRINT_USER(
      "128", "Sprint user login"
   ),
   DUPLICATE_NETWORK_OPERATION("129", "Duplicate Network Operation"), UNAUTHENTICATED_PAYMENT_FLOW(
      "130", "Unauthenticated payment low"
   ),
   DAT_TOKEN_MISMATCH("131", "dat token is not match"),


   /**
    * This group runs from 3001 to 3013 but skips 3008, 3010 and 3012.
    */
   TMO_ERROR_AGENT_NOT_INITIALIZED("3001", "Agent is not initialized"), TMO_ERROR_NO_INTERNET_CONNECTION(
      "3002", "No internet connection"
   ),
   TMO_ERROR_NETWORK_TIMEOUT("3003", "Request timed out"), TMO_ERROR_SERVER_DOWN(
      "3004", "Server down"
   ),
   TMO_ERROR_NO_CLIENT_ID_FOUND("3005", "Client ID not found"), TMO_ERROR_NO_TRANSACTION_ID_FOUND(
      "3006", "Transaction ID not found"
   ),
   TMO_ERROR_NO_ENVIRONMENT_SET(
      "3007", "Environment not set or is invalid."
   ),  TMO_ERROR_SERVER_ERROR("3009", "Invalid response from server"), TMO_ERROR_USER_CLOSED_UI(
      "3011", "User closed the SDK UI"
   ),
   TMO_ERROR_SYSTEM_CLOSED_UI("3013", "System closed the SDK UI"), TMO_ERROR_DUPLICATE_REQUEST(
      "4000", "Request is already in progress"
   ),
   /**
    * "4001" is the code ASDKException's constructors use whenever no code is given, and when a
    * null code is passed.
    */
   TMO_UNKNOWN_ERROR("4001", "ASDK detected unexpected error."),

   /**
    * Codes 2001 to 2010 name general exception kinds, such as null values, parsing or security.
    */
   NULL_VALUE("2001", "Null value Exception"), INDEX_OUT_BOUND(
      "2002", "Array Index Out Of Bound Exception"
   ),
   SECURITY("2003", "Security Exception"), PARSE("2004", "Parse Exception"), ILLEGAL_STATE(
      "2005", "Illegal State Exception"
   ),
   UN_SUPPORTED_OPERATION("2006", "Unsupported operation Exception"), NO_SUCH_ALGORITHM(
      "2007", "No such algorithm exist"
   ),
   NOK_NOK_LIBRARY_EXCEPTION("2008", "Nok Nok library exception"), DNS_LOOKUP_EXCEPTION(
      "2009", "DNS Lookup error exception"
   ),
   UNKNOWN_OPERATION_FAILURE("2010", "An error occured while perform an operation");


   companion object ExceptionCodeLookup {
      /**
       * The map is filled only in init and never changed afterwards, so lookups only read it.
       */
      private val codeMap = HashMap<String, ExceptionCode>()

      init {
         // entries iterates in declaration order, so if two constants ever shared a code, the
         // later one would replace the earlier in the map and the earlier would become unreachable
         // by lookup.
         entries.forEach {
            codeMap[it.errorCode] = it
         }
      }

      /**
       * As an operator, this allows ExceptionCode["104"] in Kotlin, which gives BAD_DEVICE; an
       * unlisted code such as "999" gives null.
       */
      @JvmStatic
      operator fun get(code: String): ExceptionCode? {
         return codeMap[code]
      }

      @JvmStatic
      fun fromCode(code: String): ExceptionCode? = get(code)

      /**
       * Same lookup as get, under another name.
       */
      @JvmStatic
      fun getByCode(code: String): ExceptionCode? = get(code)
   }


}
