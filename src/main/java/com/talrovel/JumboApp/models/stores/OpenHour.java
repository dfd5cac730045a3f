/*
 * Serializable opening time for one weekday, with start and end stored as strings.
 */
package com.talrovel.JumboApp.models.stores;

import java.io.Serializable;

public class OpenHour implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String Start;
	public String End;
	public int Weekday;
}
