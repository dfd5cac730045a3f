/*
 * Checked exception carrying a fixed message that ApplicationData is already initialized.
 */
package com.talrovel.JumboApp.models.exceptions;

public class ApplicationDataAlreadyInitializedException extends Exception {
	public ApplicationDataAlreadyInitializedException() {
		super("ApplicationData is already initialized");
	}
}
