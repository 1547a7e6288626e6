/*
 * Three plain states for network traffic redirecting.
 */
package com.velledex.utilities;

public enum NetworkTrafficRedirectingState
{
	STARTING,
	STARTED,
	STOPPED
}
