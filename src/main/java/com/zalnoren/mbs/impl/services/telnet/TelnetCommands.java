/*
 * Byte constants for the telnet code: line-editing control characters, telnet protocol command and
 * option codes, the final letters of ANSI cursor-key sequences, and the full left and right arrow
 * sequences.
 */
package com.zalnoren.mbs.impl.services.telnet;

public interface TelnetCommands
{
	static byte CR = ( byte ) 13;
	static byte LF = ( byte ) 10;
	static byte BS = ( byte ) 8;
	static byte DEL = ( byte ) 127;
	static byte IAC = ( byte ) 255;
	static byte DO = ( byte ) 253;
	static byte DONT = ( byte ) 254;
	static byte WILL = ( byte ) 251;
	static byte WONT = ( byte ) 252;
	static byte GA = ( byte ) 249;
	static byte ECHO = ( byte ) 1;
	static byte ESC = ( byte ) 27;
	static byte LINEMODE = ( byte ) 34;
	static byte UP = ( byte ) 65;
	static byte DOWN = ( byte ) 66;
	static byte LEFT = ( byte ) 68;
	static byte RIGHT = ( byte ) 67;
	static byte[ ] LEFT_ARROW = { ESC, '[', LEFT };
	static byte[ ] RIGHT_ARROW = { ESC, '[', RIGHT };

}
