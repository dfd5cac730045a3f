/*
 * Serializable store record whose public fields hold contact details, address, coordinates,
 * divisions and opening hours. setDistance fills Distance from a device location. The two nested
 * comparators sort stores either by name or by that distance.
 */
package com.talrovel.JumboApp.models.stores;

import android.location.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class Store implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public String Name;
	public String Phone;
	public String Fax;
	public String Email;
	public double Latitude;
	public double Longitude;
	public String House;
	public String Address;
	public String City;
	public String Zip;
	public String State;

	public String Picture;

	public int[] Divisions;
	public int[] Divisions2;

	public HashMap<String, String> AdditionalDescriptions;

	public ArrayList<OpenHour> OpenHours;
	public ArrayList<SpecialOpenHour> SpecialOpenHours;

	public double Distance;

	public void setDistance(Location myLocation) {
		// distanceTo returns metres as a float, so dividing by 1000 turns 2500 m into 2.5.
		Location location = new Location("storeLocation");

		location.setLatitude(Latitude);
		location.setLongitude(Longitude);

		//In km
		Distance = location.distanceTo(myLocation) / 1000;
	}

	public static class CompareName implements Comparator<Store> {
		@Override
		public int compare(Store lhs, Store rhs) {
			String leftName = lhs.Name;
			String rightName = rhs.Name;

			// Ignores case, so "abc" and "ABC" compare equal, and a null Name on either side
			// throws.
			return leftName.compareToIgnoreCase(rightName);
		}
	}

	public static class CompareDistance implements Comparator<Store> {
		@Override
		public int compare(Store lhs, Store rhs) {
			// Distance stays 0 until setDistance runs, so a store with no distance set sorts ahead
			// of stores that have one.
			if (lhs.Distance < rhs.Distance) {
				return -1;
			}

			if (lhs.Distance > rhs.Distance) {
				return 1;
			}

			return 0;
		}
	}
}
