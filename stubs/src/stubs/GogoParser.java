// Stand-in for the maker's command parser (not available): hands the commands on to
// the Apache Felix Gogo runtime, one command session for each telnet user.
package stubs;

import com.zalnoren.util.parser.ParserService;

import java.io.ByteArrayInputStream;
import java.io.PrintStream;

import org.apache.felix.service.command.CommandProcessor;
import org.apache.felix.service.command.CommandSession;
import org.apache.felix.service.command.Converter;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;

public class GogoParser implements ParserService
{
	private static final String PROMPT = "g! ";

	private final BundleContext bc;
	private ServiceReference processorRef;
	private CommandSession session;
	private PrintStream out;

	public GogoParser( BundleContext bc )
	{
		this.bc = bc;
	}

	public ParserService getInstance()
	{
		return new GogoParser( bc );
	}

	public void setOutputStream( PrintStream out )
	{
		this.out = out;
		processorRef = bc.getServiceReference( CommandProcessor.class.getName() );
		CommandProcessor processor = ( CommandProcessor ) bc.getService( processorRef );
		session = processor.createSession( new ByteArrayInputStream( new byte[ 0 ] ), out, out );
	}

	public void parseCommand( String command )
	{
		command = command.trim();
		if( command.equalsIgnoreCase( "exit" ) || command.equalsIgnoreCase( "e" ) )
		{
			// the telnet's exit menu chose (s)erver
			try
			{
				bc.getBundle( 0 ).stop();
			} catch( BundleException be )
			{
				out.println( be.getMessage() );
			}
			return;
		}
		if( command.length() > 0 )
		{
			try
			{
				Object result = session.execute( command );
				if( result != null )
					out.println( session.format( result, Converter.INSPECT ) );
			} catch( Exception e )
			{
				out.println( e.getMessage() );
			}
		}
		out.print( PROMPT );
		out.flush();
	}

	public void release()
	{
		if( session != null )
		{
			session.close();
			session = null;
			try
			{
				bc.ungetService( processorRef );
			} catch( IllegalStateException stopped )
			{
				// the stubs bundle has stopped, and the framework has released its services
			}
		}
	}
}
