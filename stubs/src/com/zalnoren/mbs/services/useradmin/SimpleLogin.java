// Stand-in for the maker's com.zalnoren.mbs.services.useradmin library (not available): written from its callers.
package com.zalnoren.mbs.services.useradmin;

/** Logs users in; registered as an OSGi service. */
public interface SimpleLogin
{
	/** @exception Exception with the reason, when the user or the password is not valid */
	Authorization login( String user, String password ) throws Exception;
}
