/*
 * A stand-in for the application server's application class, which can't be had here. It is not the
 * server: it only shows that the bootstrap started it, and with what.
 */
package com.brimemex.appserver;

import java.util.Arrays;

/**
 * Prints the arguments it was given and the <code>com.brimemex.classpath</code> system property.
 */
public class WOApplication
{
	public static void main(String[] argv)
	{
		System.out.println("WOApplication stand-in started with " + Arrays.asList(argv) + ", com.brimemex.classpath is " + System.getProperty("com.brimemex.classpath"));
	}
}
