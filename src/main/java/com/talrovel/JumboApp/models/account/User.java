/*
 * Keeps one account's profile and status flags in public fields, and is Serializable so UserCache
 * can store it under FILENAME; the JSON key loyalty_code fills loyalty_number.
 */
package com.talrovel.JumboApp.models.account;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String FILENAME = "user.txt";

	public enum Gender {
		MALE,
		FEMALE,
	}
	
	public long id;
	public String first_name, last_name, email, gender, zip, address, city, country, mobile_number;
	@JsonProperty("loyalty_code")
	public String loyalty_number;
	public String[] interests;
	
	public boolean login, facebook, password_set, verification_completed, opt_in_newsletter, accept_terms;
	
	
	public String birthdate;
	public String password;

	public boolean isMaleGender() {
		// Only the exact lowercase "male" counts, and a null gender throws a NullPointerException.
		return gender.equals("male");
	}
}
