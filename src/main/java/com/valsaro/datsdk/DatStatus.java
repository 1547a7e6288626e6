/*
 * Three DAT states, EXIST, DAT_CALL and DAT_REGISTER, with no behaviour.
 */
package com.valsaro.datsdk;

public enum DatStatus {
    EXIST, DAT_CALL, DAT_REGISTER
}
