/*
 * Holds the identity built from a token: the name set at construction is the Principal name, while
 * the full name and credential string are set afterwards.
 */
package edu.welsaro.gama.services.SSO;

import java.security.Principal;

/**
 * A Principal for the user logged in via the SSO system
 */
public class GAMASSOUser implements Principal {

	private String name;
	private String fullname;
	private String credString;

	public GAMASSOUser(String name) {
		this.name = name;
	}

	public String getName() {
		return (name);
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}
	
	public String getCredString() {
		return credString;
	}
	
	public void setCredString(String credString) {
		this.credString = credString;
	}
}
