// Stand-in for the maker's com.zalnoren.util library (not available): written from its callers.
package com.zalnoren.util.parser;

import java.io.PrintStream;

/** Runs command lines; registered as an OSGi service. */
public interface ParserService
{
	/** @return a new parser for one user */
	ParserService getInstance();

	/** Where the output of the commands, and the prompt, go. */
	void setOutputStream( PrintStream out );

	/** Runs a command line, then prints the prompt; "" prints the prompt only. */
	void parseCommand( String command );

	void release();
}
