/*
 * Mutable holder for one account profile: a display name, login name, two credential strings and a
 * nullable id.
 */
package com.talsarex.android.majorforms;

public class Profile {
	public String name;
	public String loginname;
	public String pwd;
	public String servicepw;
	public Long id;

	public Profile() {
	}
	
	public Profile(Long id, String name, String loginname, String pwd,
			String servicepw) {
		super();
		this.id = id;
		this.name = name;
		this.loginname = loginname;
		this.pwd = pwd;
		this.servicepw = servicepw;
	}
}
