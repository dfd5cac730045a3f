/*
 * A single process-wide mail string, null until some code assigns it.
 */
package com.talrovel.JumboApp.helper;

public class StaticMail {

	static public String mail;
	
}
