/*
 * Re-exposes the preload ActivateMe under this package, adding nothing of its own.
 */
package com.melvinor.sprint.valrovo;

public class ActivateMe extends com.melvinor.welviza.preload.ActivateMe {
}
