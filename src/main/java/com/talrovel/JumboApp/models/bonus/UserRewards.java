/*
 * Serializable reward summary that combines a Notification, a point total and a list of coupons,
 * with a FILENAME constant.
 */
package com.talrovel.JumboApp.models.bonus;

import java.io.Serializable;
import java.util.ArrayList;

public class UserRewards implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public final static String FILENAME = "user_rewards.txt";
	
	public Notification notifications;
	public float points;
	public ArrayList<Coupon> coupons;
	
}
