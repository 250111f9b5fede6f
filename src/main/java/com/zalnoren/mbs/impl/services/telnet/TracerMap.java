/*
 * Builds a lookup from integer trace codes to fixed text messages that describe the start-up steps
 * of a telnet activator, from log creation through listener registration.
 */
package com.zalnoren.mbs.impl.services.telnet;

import com.zalnoren.util.hash.HashIntObjNS;

public class TracerMap {
	public static HashIntObjNS getMap(){
		// Builds a new map on every call, so each caller receives its own instance.
		HashIntObjNS map = new HashIntObjNS(9);
		map.put(0, "TelnetActivator");
		map.put(1, "[BEGIN - start method] Creating log instance");
		map.put(2, "Creating TelnetConfiguration object");
		map.put(3, "Registering ManagedService");
		map.put(4, "Waiting to be updated from CM");
		map.put(5, "Loading default properties");
		map.put(7, "Creating and starting TelnetServer");
		map.put(8, "Adding ServiceListener for ParserService");
		map.put(9, "[END - start method]");
		return map;
	}
	
	public static HashIntObjNS getStarts(){
		return null;
	}
}
