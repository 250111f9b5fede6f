// Stand-in for the maker's SimpleLogin service (a sign-in service, not rebuilt):
// the users, their passwords and roles come from the users file of the stubs bundle.
package stubs;

import com.zalnoren.mbs.services.useradmin.Authorization;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FileLogin implements SimpleLogin
{
	/** user = password, role, role ... */
	private final Properties users = new Properties();

	public FileLogin( URL usersFile ) throws IOException
	{
		InputStream in = usersFile.openStream();
		try
		{
			users.load( in );
		} finally
		{
			in.close();
		}
	}

	public Authorization login( String user, String password ) throws Exception
	{
		String entry = users.getProperty( user );
		if( entry == null )
			throw new Exception( "Unknown user " + user );
		String[ ] fields = entry.split( "," );
		if( !fields[ 0 ].trim().equals( password ) )
			throw new Exception( "Wrong password for user " + user );
		List roles = new ArrayList();
		for( int i = 1; i < fields.length; i++ )
			roles.add( fields[ i ].trim() );
		return new UserAuthorization( user, roles );
	}

	static class UserAuthorization implements Authorization
	{
		private final String name;
		private final List roles;

		UserAuthorization( String name, List roles )
		{
			this.name = name;
			this.roles = roles;
		}

		public String getName()
		{
			return name;
		}

		public boolean hasRole( String role )
		{
			return roles.contains( role );
		}

		public String[ ] getRoles()
		{
			return roles.isEmpty() ? null : ( String[ ] ) roles.toArray( new String[ roles.size() ] );
		}

		public void logout()
		{
			roles.clear();
		}
	}
}
