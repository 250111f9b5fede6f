/*
 * PrintStream for a telnet connection that writes every '\n' as CR LF and drops all further output
 * once a write fails or the stream is closed. The print and println overloads funnel into
 * write(byte[], int, int) or println(), which turn an IOException into hasProblems. checkError
 * then restores the System.out and System.err captured at construction. Closing also closes the
 * owning TelnetProtocol unless owner.closing is set.
 */
package com.zalnoren.mbs.impl.services.telnet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The output stream on which will be written the output. 
 */
public class PPrintStream extends PrintStream
{
	private static final byte[ ] NULL = "null".getBytes(); 

	private static final byte[ ] LINE_END = { '\r', '\n' };

	private PrintStream systemOut;
	private PrintStream systemErr;

	private TelnetProtocol owner;
	private boolean hasProblems;

	public PPrintStream( OutputStream output, TelnetProtocol owner )
	{
		super( output );
		systemOut = System.out;
		systemErr = System.err;
		this.owner = owner;
		hasProblems = false;
	}

	public void write( byte[ ] bytes, int offset, int length )
	{
		if( bytes == null ) 
			throw new NullPointerException();

		if( offset < 0 || offset > bytes.length || length < 0
				|| offset + length > bytes.length || offset + length < 0 )
			throw new IndexOutOfBoundsException();

		if( length == 0 ) 
			return;

		int begin = -1;
		int len = 0;

		// Arguments are checked before this test, so bad arguments still throw after the stream
		// has failed.
		if( hasProblems ) 
			return;

		try
		{
			// length becomes the end index; for "ab\ncd" the run "ab" is written, then CR LF, then
			// "cd".
			length += offset;
			for( int i = offset; i < length; i++ )
			{
				// every '\n' is written as a CR LF line end
				if( bytes[ i ] != '\n' )
				{
					if( begin == -1 ) 
						begin = i;

					len++;
				} else
				{
					if( begin != -1 )
					{
						out.write( bytes, begin, len );
						begin = -1;
						len = 0;
					}
					println();
				}
			}
			if( begin != -1 ) 
				out.write( bytes, begin, len );
		} catch( IOException ioe )
		{
			hasProblems = true;
		}
		checkError();
	}


	public void print( String string )
	{ 
		if( hasProblems ) 
			return;

		try
		{
			if( string != null )
			{
				byte[ ] bytes = string.getBytes();
				write( bytes );
			} else
				out.write( NULL, 0, NULL.length );

		} catch( IOException ioe )
		{
			hasProblems = true;
		}

		checkError();
	}

	public void print( char[ ] chars )
	{
		if( chars == null )
			throw new NullPointerException();

		// Each char is narrowed to its low byte, so characters above 255 lose their high bits.
		byte[ ] bytes = new byte[ chars.length ];
		for( int i = 0; i < bytes.length; i++ )
			bytes[ i ] = ( byte ) chars[ i ];

		write( bytes, 0, bytes.length );
	}

	public void println( char[ ] chars )
	{
		print( chars );
		println();
	}

	public void print( Object obj )
	{
		print( String.valueOf( obj ) );
	} 

	public void println( Object obj )
	{
		println( String.valueOf( obj ) );
	}

	public void println( String string )
	{
		if( hasProblems ) 
			return;

		print( string );
		println();
	}

	public void println()
	{
		if( hasProblems ) 
			return;

		try
		{
			out.write( LINE_END[ 0 ] );
			out.write( LINE_END[ 1 ] );
		} catch( IOException ioe )
		{
			hasProblems = true;
		}
		checkError();
	}

	public boolean checkError()
    {
		if( hasProblems || super.checkError() )
		{
			System.setOut( systemOut );
			System.setErr( systemErr );
			hasProblems = true;
		}
		return hasProblems;
	}

	public void close()
	{
		// Setting hasProblems first makes every later print, println or write return without
		// output.
		hasProblems = true;
		System.setOut( systemOut );
		System.setErr( systemErr );
		super.close();
		if( !owner.closing )
			owner.close();
	}

}
