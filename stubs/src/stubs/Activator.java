// Stand-in: the activator of the stubs bundle; registers the SimpleLogin and ParserService stand-ins.
package stubs;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.parser.ParserService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator
{
	private ServiceRegistration login;
	private ServiceRegistration parser;

	public void start( BundleContext bc ) throws Exception
	{
		login = bc.registerService( SimpleLogin.class.getName(),
				new FileLogin( bc.getBundle().getEntry( "users.properties" ) ), null );
		parser = bc.registerService( ParserService.class.getName(), new GogoParser( bc ), null );
	}

	public void stop( BundleContext bc )
	{
		login.unregister();
		parser.unregister();
	}
}
