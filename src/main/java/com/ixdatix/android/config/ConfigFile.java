/*
 * Holds app-wide constants: activity request codes, upload, cache and timing limits, role and
 * platform strings, and several app identifiers.
 */
package com.ixdatix.android.config;

public class ConfigFile {
	
	/**
	 * The request codes 100, 200 and 300 are distinct, so onActivityResult can tell the three
	 * results apart.
	 */
	public static final int ACTION_PAYMENT = 300;
	
	public static final String APP_TAG 			= "LittePanda";
	public static final int UPLOAD_MAX_DIMENSION = 480;
	public static final int REQUEST_TAKE_PICTURE = 100;
	public static final int REQUEST_PICK_IMAGE = 200;
	public static final int SMS_PERIOD = 20;
	public static final String PLATFORM = "android";
	public static final String LANGUAGE = "zh-CN";
	public static final int MAX_CACHE_SIZE = 20971520; //20MB
	
	public static final String ROLE_CLIENT = "client";
	public static final String ROLE_DRIVER = "driver";
	
	/**
	 * Given in milliseconds: 15 × 1000 = 15000, the quotation poll period passed to
	 * Timer.schedule.
	 */
	public static final int REFRESH_RATE = 15*1000;
	
	public static final String BAIDU_APP_NAME = "IxdaTix";
	public static final int BAIDU_SCAN_SPAN = 3000;
	
	public static final int SLIDE_MENU_DELAY = 350;
	
	public static final String XM_APP_ID = "YOUR_XM_APP_ID";
	public static final String XM_APP_KEY = "YOUR_XM_APP_KEY";
	public static final String XM_TAG = "com.ixdatix.android";
}
