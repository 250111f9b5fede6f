// Stand-in for the maker's com.zalnoren.util library (not available): written from its callers.
package com.zalnoren.util.propertiesfile;

import java.text.MessageFormat;

public class NLS
{
	/** Fills {0}, {1}, ... of pattern with the arguments. */
	public static String fmt( String pattern, Object... args )
	{
		return MessageFormat.format( pattern, args );
	}
}
