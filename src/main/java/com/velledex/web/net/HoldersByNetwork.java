/*
 * Map of Holder arrays by integer key: 0 maps to the Wi-Fi array and 1 to the cell array, and both
 * are also kept as fields.
 */
package com.velledex.web.net;

import app.http.headers.HttpTypes;

import java.util.HashMap;

public class HoldersByNetwork extends HashMap<Integer, HttpTypes.Holder[]> {

	public HttpTypes	outer;
	
	public final HttpTypes.Holder[] sortedWifi;
	
	public final HttpTypes.Holder[] sortedCell;
	
	public HoldersByNetwork(HttpTypes outer, HttpTypes.Holder[] sortedWifi, HttpTypes.Holder[] sortedCell) {
		
		this.sortedWifi = sortedWifi;
		
		this.sortedCell = sortedCell;
		
		this.put( 0, sortedWifi );
		
		this.put( 1, sortedCell );
	
	}

}
