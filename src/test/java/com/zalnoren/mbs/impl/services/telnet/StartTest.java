/*
 * Checks the bundle's start and stop. On connecting, the banner with the framework's vendor and
 * version precedes Login. The server falls back to telnet.secondaryport when the primary port is
 * taken, and stopping the bundle closes the users and frees the port. The start entries, with full
 * measurements, reach the Log Service and are read back by telnetLog. TracerMap's labels are
 * checked without a framework.
 */
package com.zalnoren.mbs.impl.services.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Enumeration;

import org.junit.Test;
import org.osgi.framework.Constants;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;

/** The build and the start: the telnet bundle runs in Apache Felix. */
public class StartTest extends FelixTestCase
{
	@Test
	public void startGivesTheBannerThenTheLogin() throws Exception
	{
		startFelix( true );
		Client c = connect();
		String banner = c.expect( "Login: " );
		assertTrue( banner, banner.startsWith( "mBedded Server\r\nVendor: "
				+ bc.getProperty( Constants.FRAMEWORK_VENDOR ) + "\r\nFramework Version: "
				+ bc.getProperty( Constants.FRAMEWORK_VERSION ) + "\r\n" ) );
	}

	@Test
	public void opensOnTheSecondaryPortWhenThePrimaryIsTaken() throws Exception
	{
		// Holding the primary port keeps the server from binding it; it is closed in finally
		// either way.
		ServerSocket taken = new ServerSocket( port );
		int secondary = freePort();
		System.setProperty( "telnet.secondaryport", Integer.toString( secondary ) );
		try
		{
			startFelix( true );
			connect( "127.0.0.1", secondary ).expect( "Login: " );
		} finally
		{
			taken.close();
		}
	}

	@Test
	public void stopDisconnectsTheUsersAndFreesThePort() throws Exception
	{
		startFelix( true );
		Client c = connect();
		c.expect( "Login: " );
		bundle( TELNET ).stop();
		assertTrue( c.expectClosed().contains( "The server is stopped" ) );
		// Binding succeeds only once the server has released the port, and otherwise throws.
		new ServerSocket( port ).close();
	}

	@Test
	public void startAndMeasurementEntriesReachTheLogService() throws Exception
	{
		// Set before the start, since the entries come from the start itself.
		System.setProperty( "mbs.measurements.full", "true" );
		startFelix( true );
		connect().expect( "Login: " );
		String end = "\n[TelnetActivator] [END - start method]: ";
		// Polls up to 50 × 100 ms for the end entry.
		for( int i = 0; i < 50 && !telnetLog().contains( end ); i++ )
			Thread.sleep( 100 ); // the timer thread logs it after the server has opened
		String log = telnetLog();
		// The port comes from the system property; the other values, including the double space,
		// must match the server's text verbatim.
		assertTrue( log, log.contains( "\n[Telnet][Server] The server is started with initial parameters:[PORT="
				+ port + ", MAX_USERS=20, USER_SOCKET_TIMEOUT=100,  MAX_LENGTH_OF_COMMAND= 80]" ) );
		assertTrue( log, log.contains( "\n[TelnetActivator] Registering ManagedService: " ) );
		assertTrue( log, log.contains( "\n[TelnetActivator] Creating and starting TelnetServer: " ) );
		assertTrue( log, log.contains( end ) );
	}

	@Test
	public void tracerMapHoldsTheMeasurementLabelsByNumber()
	{
		// Keys 0, 7 and 9 give the labels that appear in the start entries checked above.
		assertEquals( "TelnetActivator", TracerMap.getMap().get( 0 ) );
		assertEquals( "Creating and starting TelnetServer", TracerMap.getMap().get( 7 ) );
		assertEquals( "[END - start method]", TracerMap.getMap().get( 9 ) );
	}

	/** The messages of the telnet bundle's entries in the Log Service, each after a new line. */
	private String telnetLog()
	{
		LogReaderService reader = ( LogReaderService ) bc.getService(
				bc.getServiceReference( LogReaderService.class.getName() ) );
		StringBuffer messages = new StringBuffer();
		for( Enumeration e = reader.getLog(); e.hasMoreElements(); )
		{
			LogEntry entry = ( LogEntry ) e.nextElement();
			// Keeps only entries whose bundle has the telnet's symbolic name, each message after
			// its own newline, so the searches above can anchor on "\n".
			if( TELNET.equals( entry.getBundle().getSymbolicName() ) )
				messages.append( '\n' ).append( entry.getMessage() );
		}
		return messages.toString();
	}
}
