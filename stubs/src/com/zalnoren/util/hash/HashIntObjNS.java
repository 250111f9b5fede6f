// Stand-in for the maker's com.zalnoren.util library (not available): written from its callers.
package com.zalnoren.util.hash;

import java.util.HashMap;

/** A map from int keys to objects, not synchronized. */
public class HashIntObjNS
{
	private final HashMap map;

	public HashIntObjNS( int capacity )
	{
		map = new HashMap( capacity );
	}

	public Object put( int key, Object value )
	{
		return map.put( Integer.valueOf( key ), value );
	}

	public Object get( int key )
	{
		return map.get( Integer.valueOf( key ) );
	}
}
