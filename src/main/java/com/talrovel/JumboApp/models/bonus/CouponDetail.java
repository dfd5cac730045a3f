/*
 * Serializable text and media for a coupon in one language, with every field, including the image
 * URL, kept as a string.
 */
package com.talrovel.JumboApp.models.bonus;

import java.io.Serializable;

public class CouponDetail implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String language;
	public String title;
	public String short_terms;
	public String terms;
	public String website;
	public String text;
	public String image_url;
	
}
