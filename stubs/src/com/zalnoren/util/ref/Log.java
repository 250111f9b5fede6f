// Stand-in for the maker's com.zalnoren.util library (not available): written from its callers.
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Hands the entries of a bundle to the OSGi LogService, when one is
 * registered, and prints them on the console when asked to.
 */
public class Log
{
	private ServiceTracker logService;
	private boolean debug;
	private boolean printOnConsole;

	public Log( BundleContext bc, boolean debug )
	{
		this.debug = debug;
		logService = new ServiceTracker( bc, LogService.class.getName(), null );
		logService.open();
	}

	public void setDebug( boolean debug )
	{
		this.debug = debug;
	}

	public void setPrintOnConsole( boolean printOnConsole )
	{
		this.printOnConsole = printOnConsole;
	}

	public void info( String msg )
	{
		log( LogService.LOG_INFO, msg, null );
	}

	/** A performance measurement. */
	public void measure( String msg )
	{
		log( LogService.LOG_INFO, msg, null );
	}

	public void warning( String msg, Throwable t )
	{
		log( LogService.LOG_WARNING, msg, t );
	}

	public void error( String msg, Throwable t )
	{
		log( LogService.LOG_ERROR, msg, t );
	}

	public void debug( String msg, Throwable t )
	{
		if( debug )
			log( LogService.LOG_DEBUG, msg, t );
	}

	public void close()
	{
		logService.close();
	}

	private void log( int level, String msg, Throwable t )
	{
		LogService ls = ( LogService ) logService.getService();
		if( ls != null )
			ls.log( level, msg, t );
		if( printOnConsole )
		{
			System.out.println( msg );
			if( t != null )
				t.printStackTrace( System.out );
		}
	}
}
