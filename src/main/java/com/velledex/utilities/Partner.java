/*
 * Plain partner constants with no fields or behavior.
 */
package com.velledex.utilities;

public enum Partner
{
 UNKNOWN,
 MELVINOR,
 SPRINT,
 DT,
 TEST  // for testing
}
