/*
 * Checked exception whose fixed message says ApplicationData needs init() before use.
 */
package com.talrovel.JumboApp.models.exceptions;

public class ApplicationDataNotInitializedException extends Exception {
	public ApplicationDataNotInitializedException() {
		super("ApplicationData is not initialized. Use init() to initialize.");
	}
}
