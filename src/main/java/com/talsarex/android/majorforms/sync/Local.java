/*
 * Builds the server addresses the sync code uses, choosing between a test and a live server
 * through one static switch. Each derived address is rebuilt on every call, so changing testServer
 * affects every later request.
 */
package com.talsarex.android.majorforms.sync;

public class Local
{
	private final static String SERVER_BASEURL_TEST = "http://test-server.example/";
	private final static String SERVER_BASEURL_LIVE = "https://www.live-server.example/";
	
	private final static String CHATSERVER_BASEURL_TEST = "http://test-server.example:8888/";
	private final static String CHATSERVER_BASEURL_LIVE = "http://www.live-server.example:8888/";
	
	private final static String WIKILOCATION_URL = "http://api.wikilocation.org/";
	
	// If true, then use test api server, instead of live
	public static boolean testServer = false;
	
	/**
	 * Base for the API, attachment and thumbnail addresses below, each of which appends its own
	 * path to it.
	 */
	public static String getServerBaseUrl()
	{
		return testServer ? SERVER_BASEURL_TEST : SERVER_BASEURL_LIVE; 
	}

	public static String getChatServerBaseUrl()
	{
		return testServer ? CHATSERVER_BASEURL_TEST : CHATSERVER_BASEURL_LIVE; 
	}

	public static String getApiUrl()
	{
		return getServerBaseUrl()+"android.php"; 
	}
	
	public static String getAttachmentBaseUrl()
	{
		return getServerBaseUrl()+"attachment/"; 
	}

	public static String getAttachmentThumbnailUrl()
	{
		return getServerBaseUrl()+"thumbnail.php"; 
	}
		
	public static String getChatApiUrl()
	{
		return getChatServerBaseUrl()+"client"; 
	}
	
	/**
	 * Unlike the other addresses, this one does not depend on testServer.
	 */
	public static String getWikiLocationUrl()
	{
		return WIKILOCATION_URL; 
	}
}
