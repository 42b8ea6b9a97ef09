/*
 * Builds every server endpoint URL once, as static constants, by appending a path to BASE_URL.
 * BASE_URL comes from the api.base.url system property and falls back to a built-in default.
 * Callers add their own query strings, such as token and transaction_id. Endpoints group by path
 * prefix: /main pages, /transaction steps, /user account actions and /rating.
 */
package com.ixdatix.android.config;

public class Api {
	
	/**
	 * Read when Api is first loaded, and every constant below is concatenated at that moment. The
	 * property must therefore be set before any class touches Api; later changes have no effect.
	 */
	public static final String BASE_URL = System.getProperty("api.base.url", "https://www.truckhub.example:5000");
	
	/**
	 * These /main pages are opened with query parameters appended, as FragmentRanking does for
	 * DRIVER_RANKING.
	 */
	public static final String TERMS 			= BASE_URL + "/main/terms";
	public static final String CLIENT_FAQ 		= BASE_URL + "/main/faq";
	/**
	 * The client and driver FAQ use one path, and the two about-us constants below also share a
	 * path.
	 */
	public static final String DRIVER_FAQ 		= BASE_URL + "/main/faq";
	public static final String CLIENT_ABOUT_US = BASE_URL + "/main/aboutus";
	public static final String DRIVER_ABOUT_US = BASE_URL + "/main/aboutus";
	public static final String DRIVER_RANKING = BASE_URL + "/main/herolist";
	public static final String INSURANCE_DETAILS = BASE_URL + "/main/insurance";
	
	public static final String DRIVER_SUBMIT_QUOTATION  		= BASE_URL + "/transaction/submit_quotation";
	public static final String CLIENT_ACCEPT_QUOTATIONS 		= BASE_URL + "/transaction/accept_quotation";
	public static final String CLIENT_SUBMIT_REQUEST 			= BASE_URL + "/transaction/request_truck";
	public static final String CLIENT_GET_TRANSACTION_DETAILS 	= BASE_URL + "/transaction/get_transaction_detail_for_client";
	public static final String DRIVER_GET_TRANSACTION_DETAILS 	= BASE_URL + "/transaction/get_transaction_detail_for_driver";
	public static final String DRIVER_GET_NEARBY_REQUESTS 		= BASE_URL + "/transaction/get_nearby_requests";
	public static final String DRIVER_REPORT_DELIVERED			= BASE_URL + "/transaction/report_delivered";
	public static final String CLIENT_REPORT_COMPLETED 			= BASE_URL + "/transaction/report_completed";
	public static final String CLIENT_CANCEL_REQUEST 			= BASE_URL + "/transaction/cancel_request";
	/**
	 * Same path as CLIENT_CANCEL_REQUEST, so both roles call one cancel endpoint.
	 */
	public static final String DRIVER_CANCEL_QUOTATION 			= BASE_URL + "/transaction/cancel_request";	
	public static final String CLIENT_GET_QUOTATIONS 			= BASE_URL + "/transaction/get_quotation_list"; 	//?token=&transaction_id=
	public static final String CLIENT_GET_HISTORY 				= BASE_URL + "/transaction/get_request_history";
	public static final String DRIVER_GET_HISTORY 				= BASE_URL + "/transaction/get_order_history";

	/**
	 * Driver and client registration use separate paths, while activation and push registration
	 * are shared by both roles.
	 */
	public static final String DRIVER_REGISTRATION  	= BASE_URL + "/user/register_by_driver";
	public static final String CLIENT_REGISTRATION  	= BASE_URL + "/user/register_by_client";
	public static final String GET_ACTIVATION_CODE 		= BASE_URL + "/user/get_activation_code";
	public static final String SUBMIT_ACTIVATION_CODE 	= BASE_URL + "/user/submit_activation_code";
	public static final String CLIENT_GET_PROFILE 		= BASE_URL + "/user/get_client_detail";
	public static final String DRIVER_GET_PROFILE 		= BASE_URL + "/user/get_driver_detail";
	public static final String REPORT_XIAOMI_REG_ID = BASE_URL + "/user/submit_registration_id_for_push";
	
	public static final String CLIENT_RATE_DRIVER 		= BASE_URL + "/rating/rate_driver";
	public static final String DRIVER_RATE_CLIENT 		= BASE_URL + "/rating/rate_client";		
}
