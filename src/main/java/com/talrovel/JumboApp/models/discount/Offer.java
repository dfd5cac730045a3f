/*
 * Pairs a numeric id with a map from string keys to string values.
 */
package com.talrovel.JumboApp.models.discount;

import java.util.HashMap;

public class Offer {
	public long id;
	public HashMap<String, String> languages;
	
}
