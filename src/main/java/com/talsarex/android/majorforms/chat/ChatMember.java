/*
 * Holds a chat member's id, name and profile image, filled from a server JSON object; bitmap is
 * transient and not serialized.
 */
package com.talsarex.android.majorforms.chat;

import android.graphics.Bitmap;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMember implements Serializable
{
	private static final long serialVersionUID = 1L;
	public int id;
	public String name;
	public String profile_image;
	
	public transient Bitmap bitmap;

	public void loadFromJSON(JSONObject rootJO) throws JSONException
	{
		id = rootJO.getInt("id");
		name = rootJO.getString("name");
		// isNull is also true for an absent key, so a missing or JSON null image gives null.
		if (rootJO.isNull("profile_image"))
			profile_image = null;
		else
			profile_image = rootJO.getString("profile_image");
	}

}
