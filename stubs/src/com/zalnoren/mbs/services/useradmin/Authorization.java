// Stand-in for the maker's com.zalnoren.mbs.services.useradmin library (not available): written from its callers.
package com.zalnoren.mbs.services.useradmin;

public interface Authorization extends org.osgi.service.useradmin.Authorization
{
	/** Ends the login: the authorization has no roles afterwards. */
	void logout();
}
