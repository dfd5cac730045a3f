/*
 * Serializable coupon data in public fields, with validity dates kept as strings and per-language
 * details in resources.
 */
package com.talrovel.JumboApp.models.bonus;

import java.io.Serializable;
import java.util.ArrayList;

public class Coupon implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * These constants list the known discount type strings, but nothing in this class checks
	 * value_type against them.
	 */
	public final static String DISCOUNT_TYPE_AMOUNT = "amount";
	public final static String DISCOUNT_TYPE_PERCENTAGE = "percentage";

	public String coupon_code;
	public String valid_from;
	public String valid_to;
	public String valid_after_activation;
	
	public boolean first_request; 
	
	public String value_type;
	public float percentage;
	public float amount;
	public String currency;
	
	public ArrayList<CouponDetail> resources;
}
