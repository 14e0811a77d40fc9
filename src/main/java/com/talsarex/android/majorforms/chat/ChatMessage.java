/*
 * Plain data holder for one chat message; its boxed fields stay null until set.
 */
package com.talsarex.android.majorforms.chat;

import android.location.Location;

import java.util.Calendar;

public class ChatMessage
{
	public Location location;
	public String message;
	public Calendar created;
	public Long senderId;
	public Long id;
	public String profileImage;
	public String senderName;
	public Integer channel;
	public Long profileId;
}
