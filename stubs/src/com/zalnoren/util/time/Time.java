// Stand-in for the maker's com.zalnoren.util library (not available): written from its callers.
package com.zalnoren.util.time;

public class Time
{
	/** @return the current time in milliseconds */
	public static long getTick()
	{
		return System.currentTimeMillis();
	}
}
