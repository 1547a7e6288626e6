package com.valsaro.datsdk.kiss

/**
 * The outcome of one step: a success follows the step's success link, a failure its error link.
 */
enum class ResultStatus { Success, Failed }
