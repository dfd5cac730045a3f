/*
 * Serializable list of Store locations plus a list of division maps, with a long timestamp and a
 * FILENAME constant.
 */
package com.talrovel.JumboApp.models.stores;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Stores implements Serializable {
	private static final long serialVersionUID = 1L;

	public final static String FILENAME = "stores.txt";
	
	public long mTimeStamp;
	
	public ArrayList<HashMap<String, String>> Divisions;
	public ArrayList<Store> Locations;

}
