/*
 * Holds only fixed string constants for Google Analytics event tracking, with no methods or state,
 * so callers read them directly. The groups differ in value shape: the first three hold single
 * words such as "Login" or "Open", and the last holds slash-separated screen paths. Values repeat
 * across groups, such as "Login" in KLOGIN and ALOGIN or "Wheel" in KWHEEL and LWHEEL, so a string
 * alone does not show which constant produced it.
 */
package com.talrovel.JumboApp.ga;

/**
 * Constants for Google Analytics Event Tracking.
 */

public class TrackConstants
{
	/**
	 * These are static final String compile-time constants, so Java copies their values into each
	 * class that uses them; after a value changes, those classes must be recompiled too or they
	 * keep sending the old text.
	 */
	public static final String KREGISTRATION = "Registration";
	
	/**
	 * KLOGIN holds the same text as ALOGIN, and KWHEEL below holds the same text as LWHEEL.
	 */
	public static final String KLOGIN = "Login";
	public static final String KSTORE = "Store";
	public static final String KCHANGEMAIL = "ChangeMail";
	public static final String KCHANGEPASSWORD = "ChangePassword";
	public static final String KDISCOUNT = "Discount";
	public static final String KCHANGEPROFILE = "ChangeProfile";
	public static final String KWHEEL = "Wheel";
	
	public static final String KRESETPASSWORD = "ResetPassword";
	public static final String KLANGUAGE = "Language";
	public static final String KFACEBOOK = "Facebook";
	public static final String KCONTACT = "Contact";
	public static final String KACCOUNT = "Account";
	
	/**
	 * Values in this group are plain capitalised words such as "Success" or "Error".
	 */
	public static final String LJUMBO = "Jumbo";
	public static final String LSUPPORT = "Support";
	public static final String LSTART = "Start";
	public static final String LWHEEL = "Wheel";
	public static final String LWHEELLOST = "WheelLost";
	public static final String LINDEX = "Index";
	public static final String LBONUS = "Bonus";
	public static final String LBACK = "Back";
	public static final String LERROR = "Error";
	public static final String LSUCCESS = "Success";
	public static final String LBANNER = "Banner";
	public static final String LALLDISCOUNTS = "AllDiscounts";
	
	/**
	 * Values in this group read as verbs, such as "Spin" or "Swipe", and keep their mixed case, as
	 * in "LinkFB" and "OpenWebsite".
	 */
	public static final String AGO = "Go";
	public static final String AOPEN = "Open";
	public static final String ASEND = "Send";
	public static final String ALINKFB = "LinkFB";
	public static final String AUNLINKFB = "UnlinkFB";
	public static final String AFBDATA = "FBData";
	public static final String ASEARCH = "Search";
	public static final String AOPENSITE = "OpenWebsite";
	public static final String AOPENMAPS = "OpenMaps";
	public static final String AOPENMAIL = "OpenMail";
	public static final String APHONECALL = "PhoneCall";
	public static final String ASPIN = "Spin";
	public static final String ASWIPE = "Swipe";
	public static final String ALOGIN = "Login";
	public static final String ALOGOUT = "Logout";
	public static final String ACHANGE = "Change";
	public static final String AORIGIN = "Origin";
	
	// View names for GA
	public static final String TSTORES = "stores";
	/**
	 * Each path is built from its parent screen's path plus one more segment, so
	 * "bonus/voucherlist/bonus-voucher" sits below TVOUCHERLIST, which sits below TBONUS.
	 */
	public static final String TVOUCHERLIST = "bonus/voucherlist";
	public static final String TKONTAKT = "more/contact";
	public static final String TPRIVACY = "more/privacy";
	public static final String TTERMS = "more/terms";
	public static final String TGARDEN = "more/tips-garden";
	public static final String TFAQ = "more/faq";
	public static final String TSTOREDETAIL = "stores/store-detail";
	public static final String TLOGIN = "login";
	public static final String TBONUS = "bonus";
	public static final String TACCOUNT = "more/account"; 
	public static final String TDISCOUNT = "discount";
	public static final String TSTORESMAP = "stores/map";
	public static final String TCUSTOMERCARD = "bonus/card";
	public static final String TWHEEL = "wheel";
	public static final String TWHEELWOUCHER = "wheel/wheel-voucher";
	/**
	 * The three account sub-screens extend TACCOUNT's "more/account"; moving the account screen
	 * means changing all four values together.
	 */
	public static final String TACCOUNTCHMAIL = "more/account/changemail";
	public static final String TACCOUNTCHPASS = "more/account/changepassword";
	public static final String TBONUSVOUCHER = "bonus/voucherlist/bonus-voucher";
	public static final String TBONUSINFO = "bonus/bonus-info";
	/**
	 * This is the deepest path here, three segments below "stores".
	 */
	public static final String TSTORESPECHRS = "stores/store-detail/specialhours";
	public static final String TREGISTER = "login/register";
	public static final String TACCOUNTCHPROFILE = "more/account/changeprofile";
	public static final String TRESETPASS = "login/resetpassword";
	public static final String TWHEELINFO = "wheel/wheel-info";
	public static final String TLANGUAGE = "more/language";
	
}
