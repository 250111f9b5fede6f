/*
 * Circular history of byte-array command lines. addNewCommand stores a line in the next slot,
 * overwriting the oldest once every slot is used, and resets the shared cursor backIndex.
 * getPrevCommand and getNextCommand move that cursor and jump to the newest or the first line when
 * they land on an empty slot.
 */
package com.zalnoren.mbs.impl.services.telnet;

public class CommandsHistory
{

	private int maxNumCommands;
	private int indexForNewCommand;
	private int backIndex;
	private Object[ ] history;


	public CommandsHistory( int maxNumCommands )
	{
		this.maxNumCommands = maxNumCommands;
		history = new Object[ maxNumCommands ];
		indexForNewCommand = 0;
		backIndex = 0;
	}

	/**
	 * With 4 slots holding a and b, the cursor starts at 2, so calls return b, then a, then reach
	 * empty slot 3 and jump back to b; with nothing stored, null is returned.
	 */
	public byte[ ] getPrevCommand()
	{
		if( maxNumCommands == 0 )
			return null;

		backIndex--;
		if( backIndex == -1 ) 
			backIndex = maxNumCommands - 1;

		if( history[ backIndex ] == null )
			backIndex = ( indexForNewCommand - 1 >= 0 ? indexForNewCommand - 1 : indexForNewCommand ); 
		
		return ( byte[ ] ) history[ backIndex ];
	}

	public byte[ ] getNextCommand()
	{
		if( maxNumCommands == 0 ) 
			return null;

		backIndex = ( backIndex + 1 ) % maxNumCommands;
		if( history[ backIndex ] == null )
			backIndex = 0;

		return ( byte[ ] ) history[ backIndex ];
	}

	public void addNewCommand( byte[ ] newCom )
	{
		if( maxNumCommands == 0 || newCom == null || newCom.length <=0 ) 
			return;

		history[ indexForNewCommand ] = newCom;
		indexForNewCommand = ( indexForNewCommand + 1 ) % maxNumCommands;
		backIndex = indexForNewCommand;
	}

}
