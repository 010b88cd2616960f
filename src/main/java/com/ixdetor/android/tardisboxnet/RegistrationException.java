/*
 * Checked exception with an optional message; both constructors defer to Exception.
 */
package com.ixdetor.android.tardisboxnet;

public class RegistrationException extends Exception {

	public RegistrationException() {
		super();
	}
	
	public RegistrationException(String error) {
		super(error);
	}
}
