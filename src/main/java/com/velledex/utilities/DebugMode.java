/*
 * Four debug modes as plain constants with no fields or behavior.
 */
package com.velledex.utilities;

public enum DebugMode
{
    NORMAL,

    PASSTHROUGH_ONLY,

    WRITE_TO_CACHE,

    READ_FROM_CACHE
}
