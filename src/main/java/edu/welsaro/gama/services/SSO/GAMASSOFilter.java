/*
 * Lets a request through only when a named cookie holds an identifier that matches a readable,
 * unexpired token file in a configured directory; otherwise it redirects to a login page that
 * carries the original URL and parameters. init reads the cookie name, login page and directory
 * from filter init parameters and must succeed before doFilter is used. doFilter calls
 * getUserFromSSO, which finds the cookie, locates the file whose name starts with the cookie value
 * and a dot, parses it into a token, and checks its OID and expiry. The resulting user is wrapped
 * into the request that is passed down the chain. Expired token files are deleted as they are
 * read.
 */
package edu.welsaro.gama.services.SSO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class GAMASSOFilter implements Filter {

	protected static String SSO_COOKIE_NAME_PARAM = "SSO_COOKIE_NAME";
	protected static String SSO_LOGIN_PAGE_PARAM = "SSO_LOGIN_PAGE";
	protected static String SSO_FILE_DIRECTORY_PARAM = "SSO_FILE_DIRECTORY";
	protected static String SSO_DEBUG_PARAM = "SSO_DEBUG";
	private FilterConfig filterConfig = null;
	private String ssoCookieName = null;
	private String loginPage = null;
	private File directory;
	private boolean debug = false;

	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
		ssoCookieName = getPropertyValue(SSO_COOKIE_NAME_PARAM);
		if (ssoCookieName == null) {
			throw new ServletException("Unable to get GAMA SSO cookie name");
		}
		loginPage = getPropertyValue(SSO_LOGIN_PAGE_PARAM);
		if (loginPage == null) {
			throw new ServletException("Unable to get GAMA SSO login page URL");
		}

		// The directory must exist and be readable at startup; token files are looked up in it on
		// each request.
		String ssoFileDir = getPropertyValue(SSO_FILE_DIRECTORY_PARAM);
		directory = new File(ssoFileDir);
		if (!(directory.isDirectory()) || (!directory.canRead())) {
			directory = null;
			throw new ServletException(
					"Unable to read GAMA SSO directory: " + ssoFileDir);
		}

		// parseBoolean gives false for null or for any value other than "true" (ignoring case), so
		// debug output is off when the parameter is missing.
		debug = Boolean.parseBoolean(getPropertyValue(SSO_DEBUG_PARAM));

		infoOut("SSO filter initialized: ssoCookieName: " + ssoCookieName
				+ "; loginPage: " + loginPage + "; ssoFileDirectory: "
				+ ssoFileDir);
	}

	public void setSsoCookieName(String ssoCookieName) {
		this.ssoCookieName = ssoCookieName;
	}

	public String getSsoCookieName() {
		return ssoCookieName;
	}

	public FilterConfig getFilterConfig() {
		return (this.filterConfig);
	}

	/**
	 * Returns null when the parameter is unset; init treats that as missing configuration.
	 */
	protected String getPropertyValue(String propName) {
		if (filterConfig.getInitParameter(propName) != null) {
			return filterConfig.getInitParameter(propName);
		}
		return null;
	}

	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		debugOut("Starting doFilter");
		HttpServletRequest request = null;
		HttpServletResponse response = null;
		if (servletRequest instanceof HttpServletRequest) {
			request = (HttpServletRequest) servletRequest;
		}
		if (servletResponse instanceof HttpServletResponse) {
			response = (HttpServletResponse) servletResponse;
		}
		if ((request != null) && (response != null)) {
			// getSession creates a session if none exists; any "gamassouser" attribute is removed
			// on every request before the cookie is checked.
			HttpSession session = request.getSession();
			session.removeAttribute("gamassouser");
			
			debugOut("doFilter trying to get a GAMASSOUser object from request cookie");
			GAMASSOUser user = this.getUserFromSSO(request);
			if ((user != null)) {
				debugOut("doFilter successfully made a GAMASSOUser object from cookie");
				// Downstream code sees the token's username as the remote user and principal.
				filterChain.doFilter(new GAMASSOHttpServletRequest(request,
						user), response);
				return;
			} else {
				debugOut("doFilter redirecting to login page");
				Enumeration<String> requestParams = request.getParameterNames();
				String returnURL = request.getRequestURL().toString();
				if ((returnURL == null) || (returnURL.length() == 0)) {
					throw new ServletException(
							"Unauthorized access, unable to forward to login page");
				}
				String paramName;
				
				StringBuffer params = new StringBuffer();
				String allParams;
				while (requestParams.hasMoreElements()) {
					paramName = requestParams.nextElement();
					for (String paramValue : request.getParameterValues(paramName)) {
						params.append("&").append(URLEncoder.encode(paramName, "UTF-8"))
								.append("=").append(URLEncoder.encode(paramValue, "UTF-8"));
					}
				}
				// Drops the leading "&" added before the first pair.
				if (params.length() > 0) {
					allParams = params.substring(1);
				} else {
					allParams = "";
				}
				String login_page = loginPage + "?returnURL="
						+ URLEncoder.encode(returnURL + "?" + allParams, "UTF-8");
				debugOut("doFilter login with returnURL: " + login_page);
				response.sendRedirect(login_page);
				return;
			}
		}
		// Reached only when the request or the response is not an HTTP one.
		throw new ServletException("GAMASSOFilter failed to get a request("
				+ request + ") or response(" + response + ") objects");
	}

	public void destroy() {

	}

	/**
	 * Returns null when the cookie is absent, its value is null or empty, or no valid token is
	 * found; doFilter then redirects to login.
	 */
	protected GAMASSOUser getUserFromSSO(HttpServletRequest request) {
		GAMASSOUser user = null;

		debugOut("getUserFromSSO about to get cookie");
		Cookie SSOCookie = getCookieFromRequest(request);

		if (SSOCookie != null) {
			debugOut("getUserFromSSO got valid cookie");
			String OID = SSOCookie.getValue();
			if ((OID != null) && (!"".equals(OID))) {
				debugOut("getUserFromSSO about to get token from cookie");
				GAMASSOToken token = getSSOTokenFromFileByOID(OID);
				if (token != null) {
					debugOut("getUserFromSSO got token, about to get user");
					user = getUserFromSSOToken(token);
				}
			}
		} else {
			debugOut("SSOCookie NOT FOUND");
		}
		return (user);
	}

	private boolean SSOCookieIsValid(HttpServletRequest request) {
		boolean valid = false;
		Cookie SSOCookie = getCookieFromRequest(request);

		if (SSOCookie != null) {
			debugOut("cookie maxage: " + SSOCookie.getMaxAge() + " time: "
					+ (new Date()).getTime());
			valid = true;
		}

		return (valid);
	}

	/**
	 * The full name is always empty, and the credential string is taken from the token text.
	 */
	private GAMASSOUser getUserFromSSOToken(GAMASSOToken token) {
		GAMASSOUser user = null;
		if (token != null) {
			user = new GAMASSOUser(token.getUsername());
			user.setFullname("");
			user.setCredString(token.getCredentialString());
		}
		return (user);
	}

	/**
	 * Returns the first cookie whose name equals the configured name, or null when the request
	 * carries no cookies.
	 */
	private Cookie getCookieFromRequest(HttpServletRequest request) {
		Cookie SSOCookie = null;

		debugOut("getCookieFromRequest starting...");
		if (request != null) {

			Cookie[] cookies = null;
			Cookie cookie = null;

			cookies = request.getCookies();
			debugOut("getCookieFromRequest retrieved "
					+ (cookies != null ? cookies.length : 0) + " cookies");

			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++) {
					cookie = cookies[i];
					debugOut("cookie name: " + cookie.getName());
					if (ssoCookieName.equals(cookie.getName())) {
						SSOCookie = cookie;
						break;
					}
				}

			}
		}
		return (SSOCookie);
	}

	/**
	 * The token file is read in a fixed order: OID, username, IP address, created and expires,
	 * each as key=value with the value taken after the first '='. A line with no '=' is kept
	 * whole, because indexOf returns -1. One further line is skipped, and all remaining lines are
	 * joined without separators into the credential string.
	 */
	private GAMASSOToken getSSOTokenFromFileByOID(String OID) {

		// Files are matched by the prefix OID plus "."; a cookie value abc matches abc.token but
		// not abcd.token.
		File[] files = directory.listFiles(new OIDFilter(OID));
		GAMASSOToken token = null;
		if (files != null && files.length != 0) {
			// Two or more matches are ambiguous, so no token is returned and the user is sent to
			// login.
			if (files.length > 1) {
				StringBuffer fileNames = new StringBuffer();
				for (int i = 0; i < files.length; i++) {
					fileNames.append(files[i].getName()).append(' ');
				}
				infoOut("More then 1 file matched OID: "
						+ fileNames.toString());
				// Not able to continue
				return (token);
			}
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(
						files[0]));
				// reads in the token
				token = new GAMASSOToken();
				// readLine returns null at end of file, so a file with too few lines throws
				// NullPointerException, which the catch below turns into a null token.
				String line = reader.readLine();
				token.setOID(line.substring(line.indexOf("=") + 1));
				line = reader.readLine();
				token.setUsername(line.substring(line.indexOf("=") + 1));
				line = reader.readLine();
				token.setIPaddress(line.substring(line.indexOf("=") + 1));
				line = reader.readLine();
				token.setCreated(parseCalendar(line.substring(line.indexOf("=") + 1)));
				line = reader.readLine();
				token.setExpires(parseCalendar(line.substring(line
						.indexOf("=") + 1)));
				line = reader.readLine(); // skips the line before the credential
				StringBuffer credBuffer = new StringBuffer();
				while ((line = reader.readLine()) != null) {
					credBuffer.append(line);
				}
				token.setCredentialString(credBuffer.toString());
				reader.close();
				// The OID inside the file must equal the cookie value exactly; a filename prefix
				// match alone is not enough.
				if (!OID.equals(token.getOID())) {
					debugOut("Token OID does not match cookie OID");
					return (null);
				}
				debugOut("Got a token for user: " + token.getUsername());
				// An empty expiry value gives a null calendar, which makes isSSOTokenValid throw
				// NullPointerException; the catch below discards the token, and the file is kept.
				if (isSSOTokenValid(token)) {
					debugOut("Token is valid!");
				} else {
					debugOut("Token is expired. Removing from SSO file store.");
					// token has expired, remove the file
					files[0].delete();
					token = null;
				}
			} catch (FileNotFoundException e) {
				// The token is still null here because it is created only after the file opens.
				debugErr("File not found in GAMA SSO directory: ", e);
			} catch (IOException e) {
				debugErr(
						"IOException while reading file in GAMA SSO directory: ",
						e);
				token = null;
			} catch (NullPointerException e) {
				// a line or date is missing from the token file
				debugErr("Incomplete file in GAMA SSO directory: ", e);
				token = null;
			} finally {
				// Closes the reader on every exit path, including the early OID-mismatch return
				// and any exceptions.
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						debugErr("IOException while closing file in GAMA SSO directory: ", e);
					}
				}
			}
		}
		return (token);
	}

	/**
	 * A token is valid only while its expiry is strictly after the current time; an equal time
	 * counts as expired.
	 */
	private static boolean isSSOTokenValid(GAMASSOToken token) {
		boolean valid = false;
		if (token != null) {
			Calendar expireCal = token.getExpires();
			Calendar nowCal = new GregorianCalendar();
			if (expireCal.after(nowCal)) {
				valid = true;
			}
		}
		return (valid);
	}

	/**
	 * Parses with the default locale's default date-time format, so token dates must be written in
	 * that form. On a parse failure the calendar keeps the current time, which isSSOTokenValid
	 * then treats as expired, so the file is deleted. A null or empty string gives null.
	 */
	private Calendar parseCalendar(String string) {
		Calendar newCal = null;
		if ((string != null) && (string.length() > 0)) {
			newCal = new GregorianCalendar();
			DateFormat sdf = SimpleDateFormat.getDateTimeInstance();
			try {
				Date newDate = sdf.parse(string);
				newCal.setTime(newDate);
			} catch (ParseException e) {
				debugErr("Exception parsing date from GAMASSOToken! ", e);
			}
		}
		return (newCal);
	}

	private class OIDFilter implements FilenameFilter {
		protected String OID = null;

		public OIDFilter(String OID) {
			// The trailing dot stops one OID from matching files of longer OIDs that share its
			// prefix.
			this.OID = OID + ".";
		}

		public boolean accept(File dir, String name) {
			return (name.startsWith(OID));
		}
	}

	protected void debugOut(String debugMessage) {
		if (debug) {
			System.out.println(debugMessage);
		}
	}

	/**
	 * Prints whatever the debug flag is set to.
	 */
	protected void infoOut(String debugMessage) {
		System.out.println(debugMessage);
	}

	/**
	 * Always writes the message and stack trace to standard error, whatever the debug flag is set
	 * to.
	 */
	protected void debugErr(String debugMessage, Throwable e) {
		System.err.println(debugMessage);
		e.printStackTrace();
	}

	public boolean isDebug() {
		return (debug);
	}

}
