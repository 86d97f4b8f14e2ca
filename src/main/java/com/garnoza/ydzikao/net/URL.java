package com.garnoza.ydzikao.net;

/**
 * Server addresses. HOME_URL (no trailing slash) and ALI_UPLOAD are set from the string resource
 * home_url, WX_API from wx_api_url, by BaseApplication.onCreate.
 */
public class URL {

	public static String HOME_URL;
	/** Endpoint of the OSS object store. */
	public static String ALI_UPLOAD;
	/** WeChat's API server, which trades a sign-in code for a token. */
	public static String WX_API;
	public static final String BUCKET_NAME = "ydzikao";
	public static final String BUCKET_NAME_PRIVATE = "ydzikao-private";

	public static final String FOLDER_USER = "user/";
	public static final String FOLDER_QP = "qp/";
	public static final String FOLDER_TEACHER = "teacher/";
	public static final String FOLDER_EMPHASIS = "emphasis/";
	public static final String FOLDER_CE_LISTEN = "listen/";

	public static String getUrl(String name, String folder) {
		return HOME_URL + "/files/" + folder + name;
	}

	/** A file served only with a valid session. */
	public static String getPrivateUrl(String name, String folder) {
		return HOME_URL + "/userInfo/files/" + folder + name;
	}
}
