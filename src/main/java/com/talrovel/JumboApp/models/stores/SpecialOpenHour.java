/*
 * Serializable opening time for a single date, with start, end and description as strings and
 * translated descriptions in a map.
 */
package com.talrovel.JumboApp.models.stores;

import java.io.Serializable;
import java.util.Map;

public class SpecialOpenHour implements Serializable {
	private static final long serialVersionUID = 1L;
	public String Date;
	public String Start;
	public String End;
	public String Description;
	public Map<String, String> translatedDescriptions;
}
