/*
 * Serializable holder for a single count of unread coupons.
 */
package com.talrovel.JumboApp.models.bonus;

import java.io.Serializable;

public class Notification implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int unread_coupons;
}
