/*
 * Enumerates four registration outcomes, from UNKNOWN to ALREADY_REGISTERED, with no behavior.
 */
package com.velledex.manager.statistics;

public enum MmcRegistrationEvent {
	
	UNKNOWN,

	NOT_REGISTERED,

	REGISTERED,
	
	ALREADY_REGISTERED

}
