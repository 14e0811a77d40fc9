/*
 * Holds one chat channel's details, filled from a server JSON object by loadFromJSON and rendered
 * by toHTML as an HTML snippet of name, visibility, member count, membership state and optional
 * description. Only the non-transient fields take part in Java serialization.
 */
package com.talsarex.android.majorforms.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.talsarex.android.majorforms_1026.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatChannel implements Serializable
{
	private static final long serialVersionUID = 1L;
	public int id;
	public String name;
	public String logo;
	public boolean is_public;
	public String description;
	public boolean is_joined;
	public int member_count;
	public boolean is_join_requested;
	public boolean is_owner;
	
	/**
	 * Transient fields are skipped by serialization, and their initializers do not rerun on
	 * deserialization, so after a round trip bitmap and both lists are null.
	 */
	public transient Bitmap bitmap;
	public transient List<ChatMessage> unread = new ArrayList<ChatMessage>();
	public transient List<ChatMessage> read = new ArrayList<ChatMessage>();

	public String toHTML(Context context)
	{
		String ret;
		// Name and description go through htmlEncode, so a name like A&B is shown as A&amp;B; the
		// integer count needs no encoding.
		ret = "<strong>" + TextUtils.htmlEncode(name) + "</strong>";
		ret+= "<br/><font color=\"#7CFC00\">" + TextUtils.htmlEncode(is_public ? context.getString(R.string.public_s) : context.getString(R.string.private_s)) + "</font>";
		ret+= "<br/><font color=\"#EE82EE\">" + member_count + " member(s)</font>";
		// Joined is checked before a pending request, so a channel with both flags set shows the
		// member text.
		ret+= "<br/><font color=\"#6A5ACD\">" + (
			is_joined ? context.getString(R.string.you_are_a_member) :
				is_join_requested ? context.getString(R.string.your_join_request_pending_approval) :
					context.getString(R.string.you_are_not_a_member) ) +
			"</font>";
		if (description != null && description.length() > 0)
			ret+= "<br/><font color=\"#DDDDDD\"><small>" + TextUtils.htmlEncode(description) + "</small></font>";
		return ret;
	}

	public void loadFromJSON(JSONObject rootJO) throws JSONException
	{
		// The keys id, name and is_public are required, and getInt or getString throws
		// JSONException when one is missing. An absent or JSON null logo gives null, and the other
		// keys fall back to an empty description, false flags and zero members. Any nonzero
		// integer counts as true.
		id = rootJO.getInt("id");
		name = rootJO.getString("name");
		if (rootJO.isNull("logo"))
			logo = null;
		else
			logo = rootJO.getString("logo");
		is_public = rootJO.getInt("is_public") != 0;
		description = rootJO.has("description") && !rootJO.isNull("description") ? rootJO.getString("description") : "";
		is_joined = rootJO.has("is_joined") ? rootJO.getInt("is_joined")!= 0 : false;
		is_join_requested = rootJO.has("is_join_requested") ? rootJO.getInt("is_join_requested")!= 0 : false;
		is_owner = rootJO.has("is_owner") ? rootJO.getInt("is_owner")!= 0 : false;
		member_count = rootJO.has("member_count") ? rootJO.getInt("member_count") : 0;
	}

}
