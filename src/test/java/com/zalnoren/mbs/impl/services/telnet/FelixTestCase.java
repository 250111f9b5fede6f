package com.zalnoren.mbs.impl.services.telnet;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Before;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Runs the built bundles of target/bundles in an embedded Apache Felix, as the
 * start installs them, and talks to the telnet server over loopback sockets.
 */
public abstract class FelixTestCase
{
	static final String STUBS = "com.zalnoren.stubs";
	static final String TELNET = "com.zalnoren.mbs.impl.services.telnet";

	Framework framework;
	BundleContext bc;
	File load;
	int port;

	@Before
	public void choosePort() throws IOException
	{
		port = freePort();
		// Set before startFelix, so each test starts the server on its own port.
		System.setProperty( "telnet.primaryport", Integer.toString( port ) );
	}

	@After
	public void stopFelix() throws Exception
	{
		if( framework != null )
		{
			framework.stop();
			// Waits up to 5 s.
			framework.waitForStop( 5000 );
		}
		// Removes the properties that tests set, so the next test starts without them.
		System.getProperties().keySet().removeIf( k -> k.toString().startsWith( "telnet." )
				|| k.toString().startsWith( "mbs." ) );
	}

	/** Starts the framework with every bundle started, the stubs bundle only when startStubs. */
	void startFelix( boolean startStubs ) throws Exception
	{
		// A fresh storage directory for each start, so no bundle cache carries over.
		File storage = Files.createTempDirectory( "felix" ).toFile();
		load = new File( storage, "load" );
		load.mkdir();
		Map config = new HashMap();
		config.put( "org.osgi.framework.storage", new File( storage, "cache" ).getPath() );
		// the tests reach Config Admin and the Log Service through these API classes
		config.put( "org.osgi.framework.system.packages.extra",
				"org.osgi.service.cm;version=1.6.0,org.osgi.service.log;version=1.5.0" );
		// Lets the INFO entries that StartTest reads reach the log reader.
		config.put( "org.osgi.service.log.admin.loglevel", "INFO" );
		config.put( "felix.fileinstall.dir", load.getPath() );
		config.put( "felix.fileinstall.poll", "100" );
		// Keeps Gogo from starting an interactive console on standard input.
		config.put( "gosh.args", "--nointeractive" );
		framework = new FrameworkFactory().newFramework( config );
		framework.start();
		bc = framework.getBundleContext();
		// null, with a NullPointerException below, when target/bundles does not exist.
		File[ ] jars = new File( "target/bundles" ).listFiles();
		// listFiles gives no fixed order. Sorting makes the install order the same on every run.
		Arrays.sort( jars );
		Bundle[ ] bundles = new Bundle[ jars.length ];
		for( int i = 0; i < jars.length; i++ )
			bundles[ i ] = bc.installBundle( jars[ i ].toURI().toString() );
		// Every bundle is installed before any is started, so a start does not depend on install
		// order.
		for( int i = 0; i < bundles.length; i++ )
			if( startStubs || !STUBS.equals( bundles[ i ].getSymbolicName() ) )
				bundles[ i ].start();
	}

	Bundle bundle( String symbolicName )
	{
		Bundle[ ] bundles = bc.getBundles();
		for( int i = 0; i < bundles.length; i++ )
			if( symbolicName.equals( bundles[ i ].getSymbolicName() ) )
				return bundles[ i ];
		throw new IllegalArgumentException( symbolicName );
	}

	static int freePort() throws IOException
	{
		// Port 0 lets the system choose. The socket is closed before the port is used, so another
		// process could take it in between.
		ServerSocket ss = new ServerSocket( 0 );
		ss.close();
		return ss.getLocalPort();
	}

	/** A connection to the telnet server, retried while the server is starting. */
	Client connect( String host, int port ) throws Exception
	{
		// Makes up to 51 tries, 100 ms apart, which is about 5 s.
		for( int i = 0;; i++ )
			try
			{
				return new Client( new Socket( host, port ) );
			} catch( IOException refused )
			{
				if( i == 50 )
					throw refused;
				Thread.sleep( 100 );
			}
	}

	Client connect() throws Exception
	{
		return connect( "127.0.0.1", port );
	}

	/** A connection of a user logged in with the role administration. */
	Client login() throws Exception
	{
		Client c = connect();
		c.expect( "Login: " );
		c.send( "admin" );
		c.expect( "Password: " );
		c.send( "admin" );
		c.expect( "g! " );
		return c;
	}

	static class Client
	{
		final Socket socket;
		final InputStream in;
		/** What was read and not yet expected. */
		final StringBuffer seen = new StringBuffer();

		Client( Socket socket ) throws IOException
		{
			this.socket = socket;
			// The 100 ms read timeout lets expect check its deadline while nothing arrives.
			socket.setSoTimeout( 100 );
			in = socket.getInputStream();
		}

		void send( String line ) throws IOException
		{
			sendRaw( line + "\r\n" );
		}

		void sendRaw( String chars ) throws IOException
		{
			// ISO-8859-1 maps each char from 0 to 255 to one byte, so telnet bytes such as \377 go
			// out unchanged.
			socket.getOutputStream().write( chars.getBytes( "ISO-8859-1" ) );
		}

		/** Reads until text has come and returns what came up to its end. */
		String expect( String text ) throws IOException
		{
			// On timeout or end of stream, fail throws an AssertionError.
			long end = System.currentTimeMillis() + 5000;
			while( seen.indexOf( text ) < 0 )
			{
				if( System.currentTimeMillis() > end || !read() )
					fail( "expected \"" + text + "\" but got \"" + seen + "\"" );
			}
			// Anything read past the match stays in seen for the next expect.
			int upTo = seen.indexOf( text ) + text.length();
			String got = seen.substring( 0, upTo );
			seen.delete( 0, upTo );
			return got;
		}

		/** Reads until the server closes the connection and returns what came. */
		String expectClosed() throws IOException
		{
			long end = System.currentTimeMillis() + 5000;
			while( read() )
				if( System.currentTimeMillis() > end )
					fail( "not closed: \"" + seen + "\"" );
			return seen.toString();
		}

		/** @return false at the end of the stream */
		private boolean read() throws IOException
		{
			try
			{
				int b = in.read();
				if( b == -1 )
					return false;
				// The same one-to-one Latin-1 mapping as in sendRaw.
				seen.append( ( char ) b );
			} catch( SocketTimeoutException nothingYet )
			{
			} catch( IOException reset )
			{
				// A reset counts as a close.
				return false;
			}
			return true;
		}
	}
}
