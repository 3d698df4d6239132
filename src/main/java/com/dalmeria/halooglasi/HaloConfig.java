/*
 * Holds compile-time constants for the app: display limits, menu animation values, map preview
 * settings, search and registration lengths, and the feed endpoint names. The class is abstract
 * and declares only static fields, so it is never instantiated and is read only through its
 * constants. Feed requests are built by appending an endpoint name to FEED_BASE. GalleryActivity,
 * for example, requests FEED_BASE plus FEED_AD_DETAILS plus "?" and its query.
 */
package com.dalmeria.halooglasi;

public abstract class HaloConfig
{
	/** Library configuration */

	/** Maximal number of levels for subsections */
	public static final int				MAX_SUBSECTIONS						= 4;
	/** Maximal number of images in advert gallery */
	public static final int				ADVERT_GALLERY_LIMIT				= 10;
	/** Maximal width and height of images in advert gallery */
	public static final int				ADVERT_GALLERY_MAX_WIDTH			= 1024;
	/**
	 * The height is read together with ADVERT_GALLERY_MAX_WIDTH as a pair, for example 1024 by
	 * 768.
	 */
	public static final int				ADVERT_GALLERY_MAX_HEIGHT			= 768;

	/** Global menu animations */
	public static final int				GLOBAL_MENU_ITEM_ANIMATION_X_OFFSET	= 0;
	public static final int				GLOBAL_MENU_ITEM_ANIMATION_Y_OFFSET	= -45;
	public static final int				GLOBAL_MENU_ITEM_ANIMATION_DELAY	= 45;
	public static final int				GLOBAL_MENU_ITEM_ANIMATION_DURATION	= 120;

	/** Minimum characters length for search */
	public static final int				SEARCH_MINIMUM_CHARACTERS			= 3;

	public static final int				REGISTRATION_PASSWORD_MIN_LENGTH	= 6;

	/** Map preview configuration params */
	public static final String			GMAP_PREVIEW_TYPE					= "roadmap";
	public static final int				GMAP_PREVIEW_ZOOM					= 14;
	public static final String			GMAP_PREVIEW_MARKER					= "https://www.classifieds.example/upload/images/android/android_gmap_marker.png";

	/** App standard strings and constant values */
	public static final String			FEED_BASE							= "https://www.classifieds.example/xml/";

	/**
	 * Every endpoint name below is a file name relative to FEED_BASE, with no leading slash and no
	 * query part of its own.
	 */
	public static final String			FEED_FILTER							= "filteri.aspx";
	public static final String			FEED_SECTIONS						= "rubrike.aspx";
	public static final String			FEED_ADS							= "ads.aspx";
	public static final String			FEED_AD_DETAILS						= "addetails.aspx";
	public static final String			FEED_DASHBOARD						= "dashboard.aspx";
	public static final String			FEED_SEARCH							= "search.aspx";
	public static final String			FEED_LOGIN							= "login.aspx";
	public static final String			FEED_REGISTRATION					= "registration.aspx";
	public static final String			FEED_CONTACT						= "contact.aspx";
	public static final String			FEED_ATTRIBUTES						= "atributi.aspx";
	public static final String			FEED_TYPES							= "tipovi.aspx";
	public static final String			FEED_SUBMIT							= "newad.aspx";
	public static final String			FEED_IMAGE_UPLOAD					= "imageupload.aspx";
	public static final String			FEED_OWNER_ACTION					= "adchange.aspx";
	public static final String			FEED_PROFILE_CHANGE					= "profilechange.aspx";
	public static final String			FEED_PROFILE						= "profile.aspx";
	public static final String			FEED_PASSWORD_CHANGE				= "profilepassword.aspx";
	public static final String			FEED_INBOUND_PAYMENTS				= "payinhistory.aspx";
	public static final String			FEED_OUTBOUND_PAYMENTS				= "payouthistory.aspx";

	/** MD5 salt string */
	public static final String			MD5_ADD_STRING						= "YOUR_MD5_SALT";

}
