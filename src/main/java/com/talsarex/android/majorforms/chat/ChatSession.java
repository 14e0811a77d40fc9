/*
 * Holds the session id and profile of a chat session and stamps them into outgoing requests,
 * either as a new JSON object or as parts added to a multipart entity.
 */
package com.talsarex.android.majorforms.chat;

import com.talsarex.android.majorforms.Profile;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatSession
{
	public final String sid;
	public final Long memberId;
	public final Profile profile;
	public final String phoneName;
	
	public ChatSession(Profile profile, String sid, Long memberId, String phoneName)
	{
		this.profile = profile;
		this.sid = sid;
		this.memberId = memberId;
		this.phoneName = phoneName;
	}
	
	public JSONObject CreateRequest(String action) throws JSONException
	{
		JSONObject ret = new JSONObject();
		ret.put("sid", sid);
		ret.put("action", action);
		// langcode is the default locale's string form, for example en_US.
		ret.put("langcode", Locale.getDefault().toString());
		return ret;
	}

	/**
	 * Unlike the JSON variant, this also sends profile_id, and it adds its parts to the caller's
	 * entity instead of returning a new object.
	 */
	public void CreateRequest(String action, MultipartEntity multipartContent) throws UnsupportedEncodingException
	{
		multipartContent.addPart("sid", new StringBody(sid));
		multipartContent.addPart("profile_id", new StringBody(profile.id.toString()));
		multipartContent.addPart("action", new StringBody(action));
		multipartContent.addPart("langcode", new StringBody(Locale.getDefault().toString()));
	}
}
