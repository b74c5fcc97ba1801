/*
 * Holds overridable service addresses as mutable static strings, all empty at start. UploadAvatar
 * and UploadImages use URL_UPLOAD_AVATAR or URL_UPLOAD_IMAGES directly when it is not empty.
 * Otherwise they build the address from the logged-in base URL, and any code may reassign these
 * fields at run time.
 */
package com.ixnotec.powershare.api;

public class URLConstants{


	public static String URL_MY_IMAGES="";
	public static String URL_SHARED_IMAGES="";
	public static String URL_SHARED_WITH_ME_IMAGES="";
	public static String URL_SHARED_WITH_GROUP_IMAGES="";
	public static String URL_MY_CONTACTS="";
	public static String URL_SEARCH_CONTACTS="";
	public static String URL_SEARCH_INVITE_CONTACTS="";
	public static String URL_UPLOAD_AVATAR="";
	public static String URL_INVITE_CONTACTS="";
	public static String URL_REGISTER_USER="";
	public static String URL_OTHER_REPOSITORIES="";
	public static String URL_UPLOAD_IMAGES="";
	public static String URL_IMAGES_SHARED="";
	public static String URL_PATIENT="";
	public static String URL_TERMS_AND_CONDITIONS_HAS_ACCEPTED="";
	public static String URL_TERMS_AND_CONDITIONS="";
	public static String URL_TERMS_AND_CONDITIONS_ACCEPT="";
}
