// Stand-in for the maker's com.zalnoren.util library (not available): written from its callers.
package com.zalnoren.util.ref;

import com.zalnoren.util.timer.TimerListener;

public class TimerRef
{
	/** Calls listener.timer(level) once, on a timer thread, after delay milliseconds. */
	public static void notifyAfter( final TimerListener listener, final long delay, final int level )
	{
		Thread thread = new Thread( "TimerRef" )
		{
			public void run()
			{
				try
				{
					Thread.sleep( delay );
				} catch( InterruptedException ie )
				{
					return;
				}
				listener.timer( level );
			}
		};
		thread.setDaemon( true );
		thread.start();
	}
}
