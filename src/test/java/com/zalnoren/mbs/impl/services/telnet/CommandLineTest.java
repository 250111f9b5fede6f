/*
 * Exercises the telnet command line end to end in a Felix started by each test. The checks cover
 * Gogo shell commands run through the stubs bundle's parser, the telnet's own spy, finger, logout
 * and exit commands, in-line editing with arrow keys, telnet option negotiation, PPrintStream's
 * printing of null, and the tracking of the ParserService and SimpleLogin registrations while the
 * server runs. Client.expect consumes the output up to the text it waits for, so expectations must
 * follow the order in which the server writes.
 */
package com.zalnoren.mbs.impl.services.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;

/** The command line: the telnet's own commands and the ParserService stand-in on Gogo. */
public class CommandLineTest extends FelixTestCase
{
	/**
	 * ANSI cursor sequences ESC [ D, C, A and B, which a terminal sends for the left, right, up
	 * and down keys; the tests put them inside lines to move the cursor and walk the command
	 * history.
	 */
	static final String LEFT = "\033[D", RIGHT = "\033[C", UP = "\033[A", DOWN = "\033[B";

	@Test
	public void shellCommandsRunInGogo() throws Exception
	{
		startFelix( true );
		Client c = login();
		c.send( "lb" );
		c.expect( "mBedded Server telnet bundle" );
		c.expect( "g! " );
		c.send( "nosuchcommand" );
		// An unknown command gives Gogo's message followed by a fresh prompt, so the session stays
		// usable.
		c.expect( "\r\nCommand not found: nosuchcommand\r\ng! " );
		c.send( "help" );
		// Help lists the telnet's own commands before Gogo's felix:lb, and the expectations must
		// keep that order.
		c.expect( "finger         Print list of all users currently connected" );
		c.expect( "felix:lb" );
		c.expect( "g! " );
	}

	@Test
	public void telnetCommands() throws Exception
	{
		startFelix( true );
		Client spy = login();
		spy.send( "spy" );
		spy.expect( "Spy option is set ON" );
		Client other = login();
		// The spying session is told of every other login, together with the socket's description.
		spy.expect( "Login: admin from Socket[addr=/127.0.0.1" );
		other.send( "finger" );
		String users = other.expect( "g! " );
		// Finger numbers each connected user from 1 and gives name and address; both sessions are
		// admin from loopback.
		assertTrue( users, users.contains( "  1\tadmin\t/127.0.0.1\r\n  2\tadmin\t/127.0.0.1\r\n" ) );
		other.send( "logout" );
		other.expectClosed();
		spy.expect( "User: admin left the server" );
		spy.send( "spy" );
		spy.expect( "Spy option is set OFF" );

		Client c = login();
		c.send( "exit" );
		c.expect( "!!! Exit: (s)erver, (t)elnet, (a)bort" );
		// The exit menu reads a single key, so no CR LF is sent; (a)bort returns to the prompt.
		c.sendRaw( "a" );
		c.expect( "g! " );
		// "e" opens the same menu as "exit".
		c.send( "e" );
		c.expect( "(a)bort" );
		c.sendRaw( "t" );
		c.expectClosed();

		spy.send( "exit" );
		spy.expect( "(a)bort" );
		// (s)erver stops the whole framework, which returns to the RESOLVED state once stopped.
		spy.sendRaw( "s" );
		framework.waitForStop( 5000 );
		assertTrue( framework.getState() == Bundle.RESOLVED );
	}

	@Test
	public void lineEditing() throws Exception
	{
		startFelix( true );
		Client c = connect();
		c.expect( "Login: " );
		c.send( "admin" );
		c.expect( "Password: " );
		c.send( "admin" );
		// The echoed user name was consumed by the earlier expect, so any "admin" in this text
		// could only be the echoed password.
		assertFalse( "password echoed", c.expect( "g! " ).contains( "admin" ) );

		c.sendRaw( "\377\375\001" ); // IAC DO ECHO
		c.expect( "\377\373\001" ); // IAC WILL ECHO
		c.sendRaw( "\377\373\042" ); // IAC WILL LINEMODE
		// The server refuses LINEMODE and keeps editing the line character by character.
		c.expect( "\377\376\042" ); // IAC DONT LINEMODE

		// Traced: "echo helo", then LEFT puts the cursor before 'o' and 'l' is inserted, giving
		// "echo hello"; RIGHT returns to the end, and 'X' is typed and erased by backspace.
		c.send( "echo helo" + LEFT + "l" + RIGHT + "X\b" );
		c.expect( "\r\nhello\r\ng! " );
		// Three LEFTs leave the cursor before 'r' of "woxrld"; DEL then removes the 'x' to its
		// left, giving "world".
		c.send( "echo woxrld" + LEFT + LEFT + LEFT + "\177" );
		c.expect( "\r\nworld\r\ng! " );
		// UP UP DOWN ends on the newer history line, world; in the next step three UPs reach back
		// to hello.
		c.send( UP + UP + DOWN );
		c.expect( "\r\nworld\r\ng! " );
		c.send( UP + UP + UP );
		c.expect( "\r\nhello\r\ng! " );
		c.sendRaw( "echo one\necho two\n" ); // lines ended by LF alone
		c.expect( "\r\none\r\ng! " );
		c.expect( "\r\ntwo\r\ng! " );
		String x75 = new String( new char[ 75 ] ).replace( '\0', 'x' );
		// "echo " plus 75 characters makes 80, the MAX_LENGTH_OF_COMMAND that the start log
		// reports.
		c.send( "echo " + x75 ); // as long as the buffer
		c.expect( "\r\n" + x75 + "\r\ng! " );

		// the client resets the connection while a line is edited
		c.socket.setSoLinger( true, 0 );
		// The line would read "echo hello world", but it is never ended with CR LF before the
		// reset.
		c.sendRaw( "echo world" + LEFT + LEFT + LEFT + LEFT + LEFT + "hello " );
		c.socket.close();
		// Waits up to 30 × 100 ms for every thread named "TelnetUser: " to end; the assertion
		// fails once i reaches 30.
		for( int i = 0; Thread.getAllStackTraces().keySet().stream()
				.anyMatch( t -> t.getName().startsWith( "TelnetUser: " ) ); i++ )
		{
			assertTrue( "the user's thread goes on after the reset", i < 30 );
			Thread.sleep( 100 );
		}
	}

	@Test
	public void nullIsPrinted()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Null prints as "null", and println ends the line with CR LF, not the platform's
		// separator.
		PPrintStream ps = new PPrintStream( out, null );
		ps.print( ( Object ) null );
		ps.println( ( Object ) null );
		assertEquals( "nullnull\r\n", out.toString() );
	}

	@Test
	public void parserServiceIsTrackedWhileTheServerRuns() throws Exception
	{
		startFelix( true );
		Client c = login();
		c.send( "spy" );
		c.expect( "Spy option is set ON" );
		// Each notice must match the server's text exactly, including "Parser Service" on
		// unregistering and "ParserService" on registering.
		bundle( STUBS ).stop();
		c.expect( "The Parser Service has been UNREGISTERED" );
		bundle( STUBS ).start();
		c.expect( "The ParserService has been REGISTERED" );
		c.send( "echo again" );
		c.expect( "\r\nagain\r\ng! " );

		// one service registered as both the ParserService and the SimpleLogin
		Bundle stubs = bundle( STUBS );
		stubs.stop();
		c.expect( "The Parser Service has been UNREGISTERED" );
		// A stopped bundle stays resolved, so its classes can still be loaded; the proxy
		// implements both interfaces and returns null from every call.
		Class parser = stubs.loadClass( "com.zalnoren.util.parser.ParserService" );
		Class login = stubs.loadClass( "com.zalnoren.mbs.services.useradmin.SimpleLogin" );
		ServiceRegistration both = bc.registerService( new String[ ] { parser.getName(), login.getName() },
				Proxy.newProxyInstance( parser.getClassLoader(), new Class[ ] { parser, login },
						( proxy, method, args ) -> null ), null );
		c.expect( "The SimpleLoginService has been REGISTERED" );
		// One unregistration gives both notices, the parser's first.
		both.unregister();
		c.expect( "The Parser Service has been UNREGISTERED" );
		c.expect( "The SimpleLogin Service has been UNREGISTERED" );
	}
}
