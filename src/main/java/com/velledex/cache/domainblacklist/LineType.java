/*
 * Two line kinds, TYPE_ADD and TYPE_REMOVE, with no data or behavior.
 */
package com.velledex.cache.domainblacklist;

public enum LineType
{
    TYPE_ADD,
    TYPE_REMOVE
}
