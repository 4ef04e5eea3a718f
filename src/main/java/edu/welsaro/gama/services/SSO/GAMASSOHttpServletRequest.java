/*
 * Wraps a request so that identity calls report the SSO user: getRemoteUser returns the user's
 * name and getUserPrincipal returns the user itself. isUserInRole returns false for every role,
 * null included.
 */
package edu.welsaro.gama.services.SSO;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request wrapper exposing the user logged in via the SSO system
 */
public class GAMASSOHttpServletRequest extends HttpServletRequestWrapper {

	private GAMASSOUser user = null;

	public GAMASSOHttpServletRequest(HttpServletRequest request, GAMASSOUser user) {	
		super(request);
		this.user = user;
	}
	
	@Override
	public String getRemoteUser() {
		return user.getName();
	}
	
	@Override
	public Principal getUserPrincipal() {
		return user;
	}
	
	@Override
	public boolean isUserInRole(String roleName) {
		if (roleName == null) {
			return false;
		}
		return false;
	}
}
