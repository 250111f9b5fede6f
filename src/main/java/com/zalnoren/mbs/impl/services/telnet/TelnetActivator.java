/*
 * OSGi bundle activator that configures and runs the telnet server. start copies framework
 * properties into TelnetConfiguration's static fields, builds a default configuration and
 * registers this object as a ManagedService. updated copies Configuration Admin values and system
 * property overrides into that configuration and looks up the ParserService and SimpleLogin
 * services. timer, called directly or through a scheduled callback, creates and opens the
 * TelnetServer and registers for service events, after which serviceChanged keeps the server's
 * parser and login references in step with registrations. stop undoes this and clears the shared
 * working flag.
 */
package com.zalnoren.mbs.impl.services.telnet;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

public class TelnetActivator implements BundleActivator, ServiceListener,
		ManagedService, TimerListener
{

	static Log log;

	/**
	 * Static, so start returns at once while any instance is running; set only by timer and
	 * cleared by stop.
	 */
	private static boolean working = false;

	private BundleContext bc = null;

	private ServiceRegistration msReg;

	private Object synch = new Object();
	/**
	 * Set by updated; start and timer read it to tell whether a configuration has already been
	 * applied.
	 */
	private boolean updated;

	private TelnetServer telnetServer = null;
	
	private TelnetConfiguration tconf = null;

	static boolean LOG_DEBUG;
	
	// Measuring the performance of the telnet bundle startup ===================
	
	static boolean startup = Boolean.getBoolean( "mbs.measurements.full" ) ||
	Boolean.getBoolean( "mbs.measurements.bundles" );
	
	/**
	 * Logs measureMsg followed by the ticks elapsed since lastTime and returns the current tick,
	 * so calls can be chained to time successive steps.
	 */
	private static final long measure( long lastTime, String measureMsg )
	{
		long newTime = Time.getTick(); 
		log.measure( measureMsg + ( newTime - lastTime ));
		return newTime;
	}
	
	// ==========================================================================

	public void start( BundleContext bc ) throws BundleException
	{
		long before = Time.getTick();
		if( working ) 
			return;
		
		// Reset before registration so the check below sees only an updated call made from this
		// point on.
		updated = false;
		this.bc = bc;

		log = new Log( bc, false );
		LOG_DEBUG = Boolean.getBoolean( "mbs.telnet.debug" );
		log.setDebug( LOG_DEBUG );
		log.setPrintOnConsole( Boolean.getBoolean( "mbs.telnet.debug.onconsole" ) );
		if( startup ) before = measure( before, "[TelnetActivator] [BEGIN - start method] Creating log instance: " );
		
		// Stored in static fields, shared by every TelnetConfiguration.
		TelnetConfiguration.frameworkVersion = 
			bc.getProperty( org.osgi.framework.Constants.FRAMEWORK_VERSION );
		
		TelnetConfiguration.frameworkVendor = 
			bc.getProperty( org.osgi.framework.Constants.FRAMEWORK_VENDOR );
		 
		TelnetConfiguration.osName =
			bc.getProperty( org.osgi.framework.Constants.FRAMEWORK_OS_NAME );
		
		TelnetConfiguration.osVersion =
			bc.getProperty( org.osgi.framework.Constants.FRAMEWORK_OS_VERSION );
		
		TelnetConfiguration.osArch =
			bc.getProperty( org.osgi.framework.Constants.FRAMEWORK_PROCESSOR );
		
		tconf = new TelnetConfiguration();
		if( startup ) before = measure( before, "[TelnetActivator] Creating TelnetConfiguration object: " );

		// Register the ManagedService Interface
		Hashtable props = new Hashtable( 2, 1 );
		props.put( org.osgi.framework.Constants.SERVICE_PID, "mbs.telnet.pid" );
		msReg = bc.registerService( ManagedService.class.getName(), this,
				props );
		if( startup ) before = measure( before, "[TelnetActivator] Registering ManagedService: " );

		// If CM has not delivered the configuration yet, the server is started later by timer()
		if( updated )
		{	timer( 0 );	}
		else
		{	TimerRef.notifyAfter( this, 100, 0 );	}
		
		if( startup ) before = measure( before, "[TelnetActivator] Waiting to be updated from CM: " );
	}

	public void timer( int level ) 
	{
		long before = Time.getTick();
		// updated(null) keeps the defaults but still applies the system property port overrides
		// and fetches the services.
		if( !updated )
		{
			log.info("[TelnetActivator] Could not get Telnet Configuration from CM. Loading defaults!");
			updated( null ); // Loads the defaults
			if( startup ) before = measure( before, "[TelnetActivator] Loading default properties: " );
		}
		// If open fails the error is only logged; the listener is still added and working still
		// set.
		telnetServer = new TelnetServer(tconf);
		
		try{ telnetServer.open();}catch(IOException ioe)
		{ log.error( "[TelnetActivator] Unable to open TelnetServer!", ioe ); }
		
		if( startup ) before = measure( before, "[TelnetActivator] Creating and starting TelnetServer: " );
		try
		{
			// Register service listener for ParserService and SimpleLogin
			bc.addServiceListener( this, 
			 "(|(objectclass="+ParserService.class.getName()+")"+
			 "(objectclass="+SimpleLogin.class.getName()+"))" 
			);
		} catch( Exception e )
		{ 
			// An invalid filter or other failure is rethrown unchecked with only its message, and
			// working stays false.
			throw new RuntimeException( e.getMessage() );
		}
		working = true;
		if( startup ) 
		{
			before = measure( before, "[TelnetActivator] Adding ServiceListener for ParserService: ");
			before = measure( before, "[TelnetActivator] [END - start method]: ");
		}
		
	}
	
	/**
     * The simple {@link org.osgi.service.cm.ManagedService} implementation of 
     * the telnet bundle. Applies the bundle configuration, the system property
     * port overrides and the ParserService and SimpleLogin references, and
     * resets the running {@link TelnetServer} if its ports or binding address changed.
     * 
     * @param props bundle configuration properties, or null to keep the defaults.
	 */
	public void updated( Dictionary props )
	{ 
		synchronized( synch )
		{
			boolean needreset = false; 
			if( props != null )
			{
				// Each key must be present with an Integer value, otherwise the cast or intValue
				// throws; primaryport is compared with the old tconf value before it is
				// overwritten.
				int port = ((Integer)props.get("primaryport")).intValue();
				if( telnetServer != null ) 
					needreset = (port != tconf.primaryPort);
				tconf.primaryPort = port;
				port = ((Integer)props.get("secondaryport")).intValue();
				// A new secondary port forces a reset only if the server is not open on the
				// primary port.
				if( telnetServer != null && !needreset  ) 
					needreset = ( (port != tconf.secondaryPort) && 
									 !telnetServer.openedOnPrimary ); 
				String bindingAddress = (String)props.get( "bindingaddress" );
				// Reset when a non-empty address differs from the stored one, or when the address
				// is null or empty while the server has binding enabled.
				if( telnetServer != null && !needreset ) 
					needreset = ( ( bindingAddress != null && !bindingAddress.equals( "" ) && 
							  !bindingAddress.equals( tconf.bindingAddress ) ) || 
							  ( (  bindingAddress == null || bindingAddress.equals( "" ) ) && 
							  	 telnetServer.bindingAddressEnabled) ); 
				tconf.secondaryPort = port;
				tconf.loginTimeOut = ((Integer)props.get("logintimeout")).intValue();
				tconf.maxLoginTries = ((Integer)props.get("maxlogintries")).intValue();
				tconf.userTimeOut = ((Integer)props.get("usertimeout")).intValue();
				tconf.maxUsers = ((Integer)props.get("maxusers")).intValue();
				tconf.historyLength = ((Integer)props.get("historylength")).intValue();
				tconf.bufferLength = ((Integer)props.get("bufferlength")).intValue();
				tconf.bindingAddress = bindingAddress;
				if ( tconf.bindingAddress != null )tconf.bindingAddress = tconf.bindingAddress.trim();
			}
			
			// The overrides are applied after needreset is decided, so they never trigger a reset
			// by themselves; values that fail to parse or fall outside 1 to 65535 are ignored.
			String tempS = System.getProperty( "telnet.primaryport" );
			if( tempS != null )
			{
				try
				{
					int temp = Integer.parseInt( tempS );
					if( temp >= 1 && temp <= 65535 )
						tconf.primaryPort = temp;
				} catch( Exception de )
				{ }
			}
			tempS = System.getProperty( "telnet.secondaryport" );
			if( tempS != null )
			{

				try
				{
					int temp = Integer.parseInt( tempS );
					if( temp >= 1 && temp <= 65535 )
						tconf.secondaryPort = temp;
				} catch( Exception de )
				{ }
			}
			
			// With no reference found, parser keeps its previous value, and the log line fires
			// only when none is held.
			tconf.parserSR = bc.getServiceReference( ParserService.class.getName() );
			if( tconf.parserSR != null )
				tconf.parser = ( ParserService ) bc.getService( tconf.parserSR );
			if( tconf.parser == null )
				log.info("[TelnetActivator] Unable to get the ParserService!");
			
			tconf.slSR = bc.getServiceReference( SimpleLogin.class.getName() );
			if( tconf.slSR != null )
				tconf.sl = (SimpleLogin)bc.getService( tconf.slSR );
			if( tconf.sl == null )
				log.info("[TelnetActivator] Unable to get the SimpleLogin!");
			
			// The server is handed this same tconf object before reset.
			if( needreset )
			{
				telnetServer.tconf = tconf;
				telnetServer.reset();
			}
			updated = true;
			synch.notify();
		}		
	}


	public void stop( BundleContext bc ) throws BundleException
	{
		// Returns at once unless timer has run, so a stop before the scheduled timer does nothing.
		if( !working )
			return;
		bc.removeServiceListener( this );
		
		if( msReg != null )
		{
			msReg.unregister();
			msReg = null;
		}
		
		if( telnetServer != null )
		{
			telnetServer.terminate();
			// Only references still held are released; ungetServices clears them when the services
			// unregister.
			if( telnetServer.tconf.parserSR != null ){
				bc.ungetService( telnetServer.tconf.parserSR );
			}
			if (telnetServer.tconf.slSR != null ){
				bc.ungetService( telnetServer.tconf.slSR);
			}
		}
		
		log.close();
		telnetServer = null;
		log = null;
		working = false;
	}

	public void serviceChanged( ServiceEvent se )
	{

		ServiceReference srvRfr = se.getServiceReference();

		// OBJECTCLASS lists every interface name the service was registered under.
		String[ ] name = ( String[ ] ) srvRfr
					.getProperty( org.osgi.framework.Constants.OBJECTCLASS );

		if( se.getType() == ServiceEvent.UNREGISTERING )
		{
			// ungetServices runs once per interface name with the same reference; once the first
			// call clears the matching field, the later calls match nothing.
			for( int i = 0; i < name.length; i++ )
			{
				ungetServices( telnetServer, srvRfr );
			}
		} else if( se.getType() == ServiceEvent.REGISTERED )
		{
			for( int i = 0; i < name.length; i++ )
				getServices( name[ i ], telnetServer, srvRfr );
		}
	}

	/**
	 * Fills the parser or login slot only when it is empty, so another registration of the same
	 * interface is ignored while one is held; when getService returns null the reference is
	 * cleared again. A new parser reaches the server through refreshParser before the broadcast.
	 */
	private void getServices( String registered, TelnetServer server,
			ServiceReference ref )
	{

		if( server == null )
			return;

		if( server.tconf.parser == null && ParserService.class.getName().equals( registered ) )
		{
			log.info("The ParserService has been REGISTERED");
			server.tconf.parserSR = ref;
			server.tconf.parser = ( ParserService ) bc.getService( server.tconf.parserSR );
			if( server.tconf.parser == null )
			{
				server.tconf.parserSR = null;
				log.error( "[TelnetActivator] Unable to get the ParserService!", null );
			} else
			{
				server.refreshParser();
				server.broadcast( "The ParserService has been REGISTERED", null );
			}
			return;
		}

		if( server.tconf.sl == null
				&& SimpleLogin.class.getName().equals( registered ) )
		{
			log.info("The SimpleLoginService has been REGISTERED");
			server.tconf.slSR = ref;
			server.tconf.sl = ( SimpleLogin ) bc.getService( server.tconf.slSR );
			if( server.tconf.sl == null )
			{
				server.tconf.slSR = null;
				log.error( "[TelnetActivator] Unable to get the SimpleLogin!", null );
			} else
			{
				server.broadcast( "The SimpleLoginService has been REGISTERED",
						null );
			}
			return;
		}
	}

	/**
	 * Matches ref against the held parser and login references; for the parser it also calls
	 * release on the service object before clearing it, and each removal is announced through
	 * broadcast.
	 */
	private void ungetServices( TelnetServer server, ServiceReference ref )
	{
		if( server == null )
			return;
		
		if( ref.equals( server.tconf.parserSR ))
		{ 
			log.info("The Parser Service has been UNREGISTERED");
			bc.ungetService( server.tconf.parserSR );
			server.tconf.parserSR = null;
			server.tconf.parser.release();
			server.tconf.parser = null;
			server.broadcast( "The Parser Service has been UNREGISTERED", null );
		}
		else if( ref.equals( server.tconf.slSR ))
		{
			log.info("The SimpleLogin Service has been UNREGISTERED");
			bc.ungetService( server.tconf.slSR );
			server.tconf.slSR = null;
			server.tconf.sl = null;
			server.broadcast( "The SimpleLogin Service has been UNREGISTERED", null );
		}
	}

}
