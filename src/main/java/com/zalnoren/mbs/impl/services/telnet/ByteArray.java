/*
 * Fixed-capacity byte buffer whose first count bytes hold the content; bytes can be appended,
 * inserted or removed by position, and the content can be replaced, copied out or read back as a
 * String.
 */
package com.zalnoren.mbs.impl.services.telnet;

class ByteArray
{
	byte[ ] buffer;
	int count = 0;

	public ByteArray( int maxsize )
	{
		buffer = new byte[ maxsize ];
	}

	public void add( byte b )
	{
		insert( b, count );
	}

	/**
	 * Bytes after pos shift one place right; when the buffer is already full, b overwrites the
	 * byte at pos and count stays the same.
	 */
	public void insert( byte b, int pos )
	{
		if( pos >= buffer.length ) 
			return;

		int i = count;
		if( i < buffer.length )
		{
			for(; i > pos; i-- )
				buffer[ i ] = buffer[ i - 1 ];

			buffer[ i ] = b;
			count++;
		} else
			buffer[ pos ] = b;
	}

	public void delete( int pos )
	{
		if( pos >= buffer.length )
			return;
		
		for( int i = pos - 1; i < count - 1; i++ )
			buffer[ i ] = buffer[ i + 1 ];

		count--;
	}

	public int size()
	{
		return count;
	}

	public void replaceAll( byte[ ] buf )
	{
		count = buf.length;
		System.arraycopy( buf, 0, buffer, 0, count );
	}

	public void copyInto( byte[ ] buf )
	{
		System.arraycopy( buffer, 0, buf, 0, count );
	}

	public void clear()
	{
		count = 0;
	}

	public String toString()
	{
		return new String( buffer, 0, count );
	}

}
