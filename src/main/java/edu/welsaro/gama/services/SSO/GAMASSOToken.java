/*
 * Holds the fields of one token record (OID, username, IP address, creation and expiry times,
 * credential text) as a mutable bean with plain getters and setters. Two helpers render the dates
 * for display with a "-" placeholder when unset, and toString dumps every field as
 * newline-separated key/value lines.
 */
package edu.welsaro.gama.services.SSO;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GAMASSOToken {
	private String OID;
	private String username;
	private String IPaddress;
	private Calendar created;
	private Calendar expires;
	private String credentialString; 
	
	public String getOID() {
		return OID;
	}

	public void setOID(String OID) {
		this.OID = OID;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getIPaddress() {
		return IPaddress;
	}

	public void setIPaddress(String IPaddress) {
		this.IPaddress = IPaddress;
	}

	public Calendar getCreated() {
		return created;
	}
	
	public String getCreatedAsString()
	{
		// An unset time yields "-" instead of throwing.
		if(created == null)
			return "-";
		
		// The default pattern and locale are used, and a fresh formatter per call avoids sharing a
		// non-thread-safe SimpleDateFormat.
		SimpleDateFormat sdf = new SimpleDateFormat();
		return sdf.format(created.getTime());
	}

	public void setCreated(Calendar created) {
		this.created = created;
	}

	public Calendar getExpires() {
		return expires;
	}
	
	public String getExpiresAsString()
	{
		if(expires == null)
			return "-";
		SimpleDateFormat sdf = new SimpleDateFormat();
		return sdf.format(expires.getTime());
	}

	public void setExpires(Calendar expires) {
		this.expires = expires;
	}

	public String getCredentialString() {
		return credentialString;
	}

	public void setCredentialString(String credentialString) {
		this.credentialString = credentialString;
	}

	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		// toString requires created and expires to be non-null, since both are dereferenced
		// without checks.
		DateFormat df = SimpleDateFormat.getDateTimeInstance();
		
		buff.append("OID=" + OID + "\n");
		buff.append("username=" + username + "\n");
		buff.append("IPaddress=" + IPaddress + "\n");
		// Each time prints as epoch milliseconds, then "=", then the locale's default date-time
		// text.
		buff.append("created:" + created.getTimeInMillis() + "=" + df.format(created.getTime()) + "\n");
		buff.append("expires:" + expires.getTimeInMillis() + "=" + df.format(expires.getTime()) + "\n");
		// The credential follows on its own line, with no trailing newline.
		buff.append("credential=\n" + credentialString);

		return buff.toString();
	}
}
