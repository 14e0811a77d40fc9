/*
 * Holds the login state built by Server.CreateNewSession and stamps it onto outgoing requests.
 * Each CreateRequest variant adds the session id and the current locale code, either to a new JSON
 * object, to an existing one, or as multipart parts.
 */
package com.talsarex.android.majorforms.sync;

import com.talsarex.android.majorforms.Profile;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncSession 
{
	public final Profile profile;
	public final String sessionid;
	public final Long memberId;
	public final Boolean adRemovalPaid;
	/**
	 * The two sync times are the only fields that can change after construction.
	 */
	public Calendar sync_started;
	public Calendar sync_finished;
	public final String messageText;
	public final String messageUrl;
	
	public SyncSession(Profile profile,String sessionid, Long memberId, Boolean adRemovalPaid, Calendar sync_started, Calendar sync_finished, String messageText, String messageUrl)
	{
		this.profile = profile;
		this.sessionid = sessionid;
		this.memberId = memberId;
		this.adRemovalPaid = adRemovalPaid;
		this.sync_started = sync_started;
		this.sync_finished = sync_finished;
		this.messageText = messageText;
		this.messageUrl = messageUrl;
	}

	/**
	 * Returns a new object; the caller adds the remaining parameters.
	 */
	public JSONObject CreateRequest(String action) throws JSONException 
	{
		JSONObject request = new JSONObject(); 
		request.put("PHPSESSID", sessionid);
		request.put("action", action);
		request.put("langcode",Locale.getDefault().toString());
		return request;
	}
	
	/**
	 * Overwrites any PHPSESSID or langcode already in the request; sendAuthorizedRequestAsync uses
	 * this form.
	 */
	public void CreateRequest(JSONObject request) throws JSONException 
	{
		request.put("PHPSESSID", sessionid);
		request.put("langcode",Locale.getDefault().toString());
	}

	/**
	 * Only this variant also sends profile_id, and it needs profile.id to be non-null before
	 * calling toString.
	 */
	public void CreateRequest(String action, MultipartEntity multipartContent) throws UnsupportedEncodingException 
	{
		multipartContent.addPart("PHPSESSID", new StringBody(this.sessionid));
		multipartContent.addPart("profile_id", new StringBody(this.profile.id.toString()));
		multipartContent.addPart("action", new StringBody(action));
		multipartContent.addPart("langcode",new StringBody(Locale.getDefault().toString()));
	}
}
