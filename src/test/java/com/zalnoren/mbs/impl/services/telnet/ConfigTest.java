/*
 * Checks that the telnet server follows its configuration. configure reads the shipped
 * mbs.telnet.pid.config with Felix's ConfigurationHandler, changes primaryport and one other key,
 * and updates the mbs.telnet.pid configuration in Config Admin. The tests then probe the server
 * with connect and refused. The telnet.primaryport system property set by FelixTestCase is cleared
 * first, and port is updated so that connect() follows the server. The last test instead writes an
 * edited copy of the file into the File Install directory, which is polled every 100 ms.
 */
package com.zalnoren.mbs.impl.services.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Dictionary;

import org.apache.felix.cm.file.ConfigurationHandler;
import org.junit.Test;
import org.osgi.service.cm.ConfigurationAdmin;

/** The configuration through Config Admin, and the shipped file through File Install. */
public class ConfigTest extends FelixTestCase
{
	/**
	 * Relative to the working directory the tests run in.
	 */
	static final String SHIPPED = "load/mbs.telnet.pid.config";

	/** Hands the shipped configuration, with primaryport and key changed, to Config Admin. */
	void configure( int primaryPort, String key, Object value ) throws Exception
	{
		System.clearProperty( "telnet.primaryport" );
		InputStream in = new FileInputStream( SHIPPED );
		Dictionary config = ConfigurationHandler.read( in );
		in.close();
		config.put( "primaryport", Integer.valueOf( primaryPort ) );
		config.put( key, value );
		ConfigurationAdmin ca = ( ConfigurationAdmin ) bc.getService(
				bc.getServiceReference( ConfigurationAdmin.class.getName() ) );
		ca.getConfiguration( "mbs.telnet.pid", null ).update( config );
		port = primaryPort;
	}

	/** Waits up to five seconds for the server to stop answering there. */
	static boolean refused( String host, int port ) throws Exception
	{
		// 50 tries 100 ms apart give the five seconds; true on the first refused connection, false
		// if the port keeps accepting.
		for( int i = 0; i < 50; i++ )
		{
			try
			{
				new Socket( host, port ).close();
			} catch( IOException refused )
			{
				return true;
			}
			Thread.sleep( 100 );
		}
		return false;
	}

	@Test
	public void newPortOrBindingAddressResetsTheServer() throws Exception
	{
		startFelix( true );
		int old = port;
		connect().expect( "Login: " );
		configure( freePort(), "bindingaddress", "" );
		connect().expect( "Login: " );
		assertTrue( refused( "127.0.0.1", old ) );
		connect( "127.0.0.2", port ).expect( "Login: " );

		configure( port, "bindingaddress", "127.0.0.1" );
		assertTrue( refused( "127.0.0.2", port ) );
		connect().expect( "Login: " );
	}

	@Test
	public void maxUsersRefusesTheNextConnection() throws Exception
	{
		startFelix( true );
		configure( freePort(), "maxusers", Integer.valueOf( 1 ) );
		login();
		// expectClosed returns everything read, so the equality shows the refused connection gets
		// only this message and no Login prompt.
		assertEquals( "No available slot to connect!", connect().expectClosed() );
	}

	@Test
	public void silentLoginTimesOut() throws Exception
	{
		startFelix( true );
		// The timeout is in milliseconds, so a silent client is closed well within expectClosed's
		// five seconds.
		configure( freePort(), "logintimeout", Integer.valueOf( 1000 ) );
		Client c = connect();
		c.expect( "Login: " );
		assertTrue( c.expectClosed().contains( "Login timeouted!" ) );
	}

	@Test
	public void editedShippedFileMovesTheServer() throws Exception
	{
		startFelix( true );
		connect().expect( "Login: " );
		System.clearProperty( "telnet.primaryport" );
		port = freePort();
		String text = new String( Files.readAllBytes( Paths.get( SHIPPED ) ), "UTF-8" );
		Files.write( new File( load, "mbs.telnet.pid.config" ).toPath(),
				text.replace( "primaryport=I\"23\"", "primaryport=I\"" + port + "\"" ).getBytes( "UTF-8" ) );
		connect().expect( "Login: " );
	}
}
