/*
 * Holds the constants shared by the network tasks: the Authorization header name, OAuth callback
 * parts, server roots for three environments, path suffixes appended to a server root, and integer
 * action codes that tasks store in a response's action field so listeners can tell results apart.
 * URL_USER_PROFILE, URL_LAUNCH_BROWSER, URL_UPLOAD_IMAGES, URL_SHARED_WITH_ME_IMAGES and
 * URL_SHARED_WITH_GROUP_IMAGES are not final and can be reassigned at run time.
 */
package com.ixnotec.powershare.api;

public class Constants {

	public static final int MAX_PASSCODE_RETRIES = 3;
	/**
	 * In SimpleDateFormat syntax the quoted 'T' is a literal separator between date and time, and
	 * Z is a numeric zone offset such as -0500.
	 */
	public static final String DATE_FORMAT_STR = "yyyy-MM-dd'T'HH:mm:ssZ";
	/**
	 * Header name under which the tasks place the Basic or token credential string built by
	 * NetworkUtils.
	 */
	public static final String HEADER_AUTHORIZATION_KEY = "Authorization";

	// oauth2 constants
	public static final String OAUTH_CALLBACK_SCHEME = "powersharemobile";
	public static final String OAUTH_CALLBACK_HOST = "callback";
	/**
	 * Built at class initialization from the scheme, "://" and the host, so changing either
	 * constant changes this callback URL too.
	 */
	public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME
			+ "://" + OAUTH_CALLBACK_HOST;
	public static final String OAUTH_CLIENT_ID = "YOUR_OAUTH_CLIENT_ID";

	// Powershare services
	public static final String URL_POWERSHARE_PRODUCTION_ROOT = "https://api.imageshare.example/services";
	public static final String URL_POWERSHARE_STAGING_ROOT = "https://api-test.imageshare.example/services";
	public static final String URL_POWERSHARE_DEV_ROOT = "http://dev-server.imageshare.example:8080/services";
	public static final String URL_POWERSHARE = "/rest";

	// Suffix to add on the server url for the services
	public static final String URL_REGISTER_USER = "/rest/anon/registrations";
	public static final String URL_UPLOAD_AVATAR = "/rest/avatar";
	public static final String URL_MY_IMAGES = "/studies/myimages.json";
	public static final String URL_SHARED_IMAGES = "/studies/shared.json";
    public static final String URL_MY_CONTACTS = "/rest/contacts/mycontacts";
    public static final String URL_IMAGES_SHARED = "/rest/contacts/shares";
    /**
     * Same path as URL_MY_CONTACTS.
     */
    public static final String URL_SEARCH_CONTACTS = "/rest/contacts/mycontacts";
    public static final String URL_SEARCH_INVITE_CONTACTS = "/rest/contacts";
    public static final String URL_INVITE_CONTACTS = "/rest/contacts/invitations";
    /**
     * The two %s slots take the search term and then the timeframe, in that order, when filled by
     * String.format.
     */
    public static final String URL_SEARCH_SHARED_IMAGES = "/studies/searchShared?end=19&searchTerm=%s&start=0&timeframe=%s";
    public static final String URL_SEARCH_MY_IMAGES = "/studies/searchMyImages?end=19&searchTerm=%s&start=0&timeframe=%s";
    public static final String URL_TERMS_AND_CONDITIONS_HAS_ACCEPTED = "/rest/terms/accepted";
    public static String URL_USER_PROFILE = "";
    public static final String URL_TERMS_AND_CONDITIONS = "/rest/terms/view";
    public static final String URL_TERMS_AND_CONDITIONS_ACCEPT = "/rest/terms/accept";
    public static final String URL_IS_USER_SSO_ENABLED = "/rest/user/sso";
    public static String URL_LAUNCH_BROWSER = "";
    public static String URL_UPLOAD_IMAGES = "/rest/uploads/images";
    public static final String URL_OTHER_REPOSITORIES = "/rest/uploads/myrepositories";
    public static String URL_SHARED_WITH_ME_IMAGES = "/studies/sharedwithme.json";
    public static String URL_SHARED_WITH_GROUP_IMAGES = "/studies/sharedwithgroup.json";
    /**
     * Unlike the two search formats above, this one takes three %s values, in the order search
     * term, share type, timeframe.
     */
    public static final String URL_SEARCH_PHYSICIAN_IMAGES = "/studies/searchShared?searchTerm=%s&sharetype=%s&timeframe=%s&start=0&end=19";
    

	//Powershare services
	public  static final int ACTION_SHARED_IMAGES		= 200;
	public  static final int ACTION_MY_IMAGES			= 201;
	public  static final int ACTION_SEARCH_IMAGES 		= 202;
	public  static final int ACTION_MY_CONTACTS 		= 204;
	public  static final int ACTION_SEARCH_CONTACTS 	= 205;
	public  static final int ACTION_SEARCH_INVITE_CONTACTS 	= 206;
	public  static final int ACTION_LOGIN 				= 210;
	public  static final int ACTION_USER_PROFILE		= 211;
	public  static final int ACTION_TERMS_AND_CONDITIONS_HAS_ACCEPTED		= 221;
	public  static final int ACTION_TERMS_AND_CONDITIONS		= 222;
	public  static final int ACTION_TERMS_AND_CONDITIONS_ACCEPT		= 223;

	public  static final int ACTION_IS_USER_SSO_ENABLED		= 231;
	public  static final int ACTION_FETCH_OAUTH_TOKENS			= 232;
	public  static final int ACTION_VALIDATE_ACCESS_TOKEN		= 233;
	public  static final int ACTION_FETCH_REFRESH_TOKEN		= 234;
	
	/**
	 * Each _ERROR code is ten above its request code, for example 233 and 243.
	 */
	public  static final int ACTION_VALIDATE_ACCESS_TOKEN_ERROR= 243;
	public  static final int ACTION_FETCH_REFRESH_TOKEN_ERROR		= 244;
	/**
	 * Pairs with ACTION_FETCH_OAUTH_TOKENS (232) though declared after the other two error codes;
	 * declaration order has no effect.
	 */
	public  static final int ACTION_FETCH_OAUTH_TOKENS_ERROR		= 242;
	
	public  static final int ACTION_GET_STUDY_TAGS		= 301;
	public  static final int ACTION_GET_OTHER_REPOSITORIES		= 305;
	public  static final int ACTION_UPLOAD_IMAGES_MY_REPOSITORY		= 308;
	public  static final int ACTION_UPLOAD_IMAGES_OTHER_REPOSITORY		= 309;
	
	//my physician images
	public  static final int ACTION_SHARED_WITH_ME_IMAGES	= 401;
	public  static final int ACTION_SHARED_WITH_GROUP_IMAGES	= 402;
	/**
	 * 400 is the lowest code in the physician-images group even though it is listed last.
	 */
	public  static final int ACTION_MY_PHYSICIAN_IMAGES	= 400;
		

}
