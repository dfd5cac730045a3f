/*
 * Serializable punch card state in public fields; UserCache deletes the file named by FILENAME
 * when the current user is cleared.
 */
package com.talrovel.JumboApp.models.bonus;

import java.io.Serializable;

public class PunchCard implements Serializable {

	private static final long serialVersionUID = 1L;

	public final static String FILENAME = "punch_card.txt";
	
	public long id;
	public String created_at;
	public String expires_at;
	public String timeframe; 
	public String currency;
	public float min_purchase;
	public float max_points;
	public float current_points;
	public float remainder_to_next_point;
	public String remainder_until;

	/**
	 * A boxed Boolean that starts as false instead of null.
	 */
	public Boolean point_received = false;
	
}
