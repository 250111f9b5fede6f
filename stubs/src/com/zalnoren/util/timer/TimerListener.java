// Stand-in for the maker's com.zalnoren.util library (not available): written from its callers.
package com.zalnoren.util.timer;

public interface TimerListener
{
	void timer( int level );
}
