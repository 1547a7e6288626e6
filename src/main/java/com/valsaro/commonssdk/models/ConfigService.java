package com.valsaro.commonssdk.models;

/**
 * The SDK service toggles; AppConfig.serviceToggles holds their state by constant name (a service
 * without an entry counts as enabled).
 */
public enum ConfigService {
    ENABLE_KISS_DAT_CODE,
    MULTI_CARRIER_TOKEN,
    ENABLE_REM_ACCESSTOKEN,
    ENABLE_REM_AUTHCODE,
    ENABLE_REM_BIOPUSH,
    ENABLE_REM_CONFIGSERVICE,
    ENABLE_REM_DATCERTIFICATE,
    ENABLE_REM_DATTAKEN,
    ENABLE_REM_FIRSTNAME,
    ENABLE_REM_LOGOUT,
    ENABLE_REM_NSEEMAIL,
    ENABLE_REM_SETBIOENABLED,
    ENABLE_REM_UPDATE_PROFILE,
    ENABLE_REM_USERPROFILE
}
