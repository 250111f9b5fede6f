/*
 * Settings holder for the telnet server: static framework and OS details filled by
 * TelnetActivator.start, per-instance defaults that TelnetActivator.updated overwrites, and the
 * ParserService and SimpleLogin references with their service objects.
 */
package com.zalnoren.mbs.impl.services.telnet;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.parser.ParserService;

import org.osgi.framework.ServiceReference;

class TelnetConfiguration
{

	public static String frameworkVersion;
	public static String frameworkVendor;
				  
	public static String osName;
	public static String osArch;
	public static String osVersion;

	
	public int primaryPort = 23;
	public int secondaryPort = 2323;
	public int historyLength = 16;
	public int bufferLength = 80;

	public int userTimeOut = 100;
	public int maxUsers = 20;
	public int maxLoginTries = 3;
	public int loginTimeOut = 15000;

	/**
	 * updated treats null and empty alike when deciding a reset, and stores the value trimmed.
	 */
	public String bindingAddress = null;
	
	
	//parser service
	public String parserServicePID = null;
	public ServiceReference parserSR = null;
	public ParserService parser = null;
	
	//login service ref
	public ServiceReference slSR;
	public SimpleLogin sl;


}
