package com.valsaro.pr.androidcommon.obfuscation

/**
 * Marks a model whose field names are its JSON names, so a shrinker must keep them.
 */
interface DontObfuscateFields
