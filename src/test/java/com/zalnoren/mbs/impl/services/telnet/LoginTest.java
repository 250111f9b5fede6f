/*
 * Checks login through the SimpleLogin service that the stubs bundle registers from its users
 * file. A wrong password, a user without the admin role and an unknown user each get their own
 * message and a new Login prompt, and the third failure closes the connection. Without the
 * service, login fails unless the mbs.useradmin.anonymousConnect property is true. A spying
 * session sees the service come and go.
 */
package com.zalnoren.mbs.impl.services.telnet;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Login through the SimpleLogin stand-in of the stubs bundle. */
public class LoginTest extends FelixTestCase
{
	@Test
	public void onlyAnAdministratorGetsInAndThreeFailuresClose() throws Exception
	{
		startFelix( true );
		login();

		Client c = connect();
		c.expect( "Login: " );
		c.send( "admin" );
		c.expect( "Password: " );
		c.send( "wrong" );
		// The reason after "Invalid login: " is the exception message from FileLogin.login.
		c.expect( "Invalid login: Wrong password for user admin" );
		c.expect( "Login: " );
		c.send( "guest" );
		c.expect( "Password: " );
		c.send( "guest" );
		c.expect( "User guest has no admin permission" );
		c.expect( "Login: " );
		c.send( "nobody" );
		c.expect( "Password: " );
		c.send( "nobody" );
		c.expect( "Invalid login: Unknown user nobody" );
		assertTrue( c.expectClosed().contains( "3 unseccessfuls tries for login" ) );
	}

	@Test
	public void anonymousConnectWithoutSimpleLogin() throws Exception
	{
		startFelix( false );
		Client c = connect();
		c.expect( "Login: " );
		c.send( "admin" );
		c.expect( "Password: " );
		c.send( "admin" );
		c.expect( "Invalid login: SimpleLogin Service is not available!." );

		// The property is set after the framework started and takes effect for the next
		// connection.
		System.setProperty( "mbs.useradmin.anonymousConnect", "true" );
		c = connect();
		c.expect( "SimpleLogin Service is not available!." );
		c.expect( "Anonymous connections are allowed." );
		c.send( "spy" );
		c.expect( "Spy option is set ON" );
	}

	@Test
	public void simpleLoginIsTrackedWhileTheServerRuns() throws Exception
	{
		System.setProperty( "mbs.useradmin.anonymousConnect", "true" );
		startFelix( false );
		Client spy = connect();
		spy.expect( "Anonymous connections are allowed." );
		spy.send( "spy" );
		spy.expect( "Spy option is set ON" );

		bundle( STUBS ).start();
		spy.expect( "The SimpleLoginService has been REGISTERED" );
		login();

		bundle( STUBS ).stop();
		spy.expect( "The SimpleLogin Service has been UNREGISTERED" );
	}
}
