/*
 * Holds compile-time SDK constants: a table of named version codes, plus the name, dotted build
 * string and numeric codes that describe the current SDK.
 */
package com.evdaro.ms.smf.sdk

object Build {
	/**
	 * The nineteen names map one-to-one onto the codes 1 through 19, with no gaps or repeats.
	 */
	object VERSIONS {
		const val OWL : Int = 13
		const val BADGER : Int = 5
		const val GOAT : Int = 18
		const val BEAR : Int = 11
		const val HORNED_FROG : Int = 16
		const val LION : Int = 2
		const val EAGLE : Int = 12
		const val MULE : Int = 7
		const val CYCLONE : Int = 10
		const val UNICORN : Int = 17
		const val KANGAROO : Int = 9
		const val FALCON : Int = 14
		const val TIGER : Int = 1
		const val JAYHAWK : Int = 8
		const val WILDCAT : Int = 4
		const val CARDINAL : Int = 3
		const val LONGHORN : Int = 15
		const val COUGAR : Int = 19
		const val BEARCAT : Int = 6
	}

	const val SDK_VERSION_NAME : String = "HORNED_FROG"
	const val SDK_BUILD_VERSION_NAME : String = "6.7.0"
	const val SDK_VERSION_CODE : Int = 19
	const val SDK_BUILD_VERSION_CODE : Int = 6700
}
