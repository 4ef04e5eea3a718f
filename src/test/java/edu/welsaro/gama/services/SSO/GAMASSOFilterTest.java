/*
 * Tests GAMASSOFilter's startup checks and its per-request handling, using Mockito mocks and token
 * files written into a JUnit temporary folder. setUp gives each test a fresh filter that reads
 * tokens from that folder. writeToken writes a GAMASSOToken's toString form to a named file.
 * filterWithCookie runs doFilter on a mocked GET request and stores the response and chain mocks
 * in fields. assertRedirected checks those fields, so it only works after a filterWithCookie call.
 */
package edu.welsaro.gama.services.SSO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;

public class GAMASSOFilterTest {

	private static final String COOKIE = "GAMASSO";
	private static final String LOGIN = "/login/";

	/**
	 * A new folder is made for each test and used as the filter's token directory, so token files
	 * never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private GAMASSOFilter filter;
	private HttpServletResponse response;
	private FilterChain chain;

	@Before
	public void setUp() throws ServletException {
		filter = new GAMASSOFilter();
		filter.init(config(COOKIE, LOGIN, folder.getRoot().getPath()));
	}

	private static FilterConfig config(String cookie, String login, String dir) {
		FilterConfig config = mock(FilterConfig.class);
		when(config.getInitParameter("SSO_COOKIE_NAME")).thenReturn(cookie);
		when(config.getInitParameter("SSO_LOGIN_PAGE")).thenReturn(login);
		when(config.getInitParameter("SSO_FILE_DIRECTORY")).thenReturn(dir);
		return config;
	}

	/**
	 * created always lies 8 hours before expires: with 8 it is now and expiry is 8 hours ahead;
	 * with -1 it is 9 hours ago and expiry is 1 hour ago. The file name and OID are separate so a
	 * test can make them disagree.
	 */
	private File writeToken(String fileName, String oid, String user, int expiresInHours)
			throws IOException {
		GAMASSOToken token = new GAMASSOToken();
		token.setOID(oid);
		token.setUsername(user);
		token.setIPaddress("127.0.0.1");
		Calendar created = new GregorianCalendar();
		Calendar expires = new GregorianCalendar();
		created.add(Calendar.HOUR, expiresInHours - 8);
		expires.add(Calendar.HOUR, expiresInHours);
		token.setCreated(created);
		token.setExpires(expires);
		token.setCredentialString("cred-of-" + user);
		File file = new File(folder.getRoot(), fileName);
		FileWriter writer = new FileWriter(file);
		writer.write(token.toString());
		writer.close();
		return file;
	}

	/** Runs the filter on GET http://localhost:8080/app?a=1 with the given SSO cookie value. */
	private void filterWithCookie(String cookieValue) throws IOException, ServletException {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getSession()).thenReturn(mock(HttpSession.class));
		when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost:8080/app"));
		when(request.getParameterNames()).thenReturn(Collections.enumeration(Collections.singleton("a")));
		when(request.getParameterValues("a")).thenReturn(new String[] { "1" });
		// When the value is null, getCookies is left unstubbed, so the request has no SSO cookie.
		// Otherwise an unrelated cookie comes first, so the filter must find the SSO cookie by
		// name, not by position.
		if (cookieValue != null) {
			when(request.getCookies()).thenReturn(new Cookie[] { new Cookie("other", "x"),
					new Cookie(COOKIE, cookieValue) });
		}
		response = mock(HttpServletResponse.class);
		chain = mock(FilterChain.class);
		filter.doFilter(request, response, chain);
	}

	/**
	 * The expected returnURL is the request URL plus the query string built from the stubbed
	 * parameter a=1, URL-encoded as UTF-8.
	 */
	private void assertRedirected() throws Exception {
		verify(response).sendRedirect(LOGIN + "?returnURL="
				+ URLEncoder.encode("http://localhost:8080/app?a=1", "UTF-8"));
		verify(chain, never()).doFilter(any(ServletRequest.class), any(ServletResponse.class));
	}

	@Test
	public void initRejectsMissingOrUnreadableSettings() {
		String dir = folder.getRoot().getPath();
		// The three cases are a missing cookie name, a missing login page and a token directory
		// that does not exist; each must make init throw ServletException.
		FilterConfig[] bad = { config(null, LOGIN, dir), config(COOKIE, null, dir),
				config(COOKIE, LOGIN, new File(dir, "missing").getPath()) };
		for (FilterConfig config : bad) {
			try {
				new GAMASSOFilter().init(config);
				fail("init accepted a bad setting");
			} catch (ServletException expected) {
			}
		}
	}

	@Test
	public void redirectsWithoutCookieOrTokenFile() throws Exception {
		// A valid token sits under another name, so a redirect cannot come from an empty folder.
		// The values "" and "abc" stand for an empty cookie and a cookie with no matching file.
		writeToken("other.token", "other", "alice", 8);
		for (String cookieValue : new String[] { null, "", "abc" }) {
			filterWithCookie(cookieValue);
			assertRedirected();
		}
	}

	@Test
	public void passesCurrentTokenOnAsItsUser() throws Exception {
		writeToken("abc.token", "abc", "alice", 8);
		filterWithCookie("abc");
		// The request passed down the chain is captured because the user and credential must show
		// up on that request, not on the mocked original.
		ArgumentCaptor<ServletRequest> passed = ArgumentCaptor.forClass(ServletRequest.class);
		verify(chain).doFilter(passed.capture(), any(ServletResponse.class));
		HttpServletRequest request = (HttpServletRequest) passed.getValue();
		assertEquals("alice", request.getRemoteUser());
		assertEquals("alice", request.getUserPrincipal().getName());
		assertEquals("cred-of-alice", ((GAMASSOUser) request.getUserPrincipal()).getCredString());
		verify(response, never()).sendRedirect(any(String.class));
	}

	@Test
	public void deletesExpiredTokenAndRedirects() throws Exception {
		// Passing -1 hours gives a token that expired an hour ago.
		File file = writeToken("abc.token", "abc", "alice", -1);
		filterWithCookie("abc");
		assertFalse(file.exists());
		assertRedirected();
	}

	@Test
	public void redirectsOnMismatchedAmbiguousOrIncompleteTokenFiles() throws Exception {
		// The file is named for OID abc but holds OID xyz.
		writeToken("abc.token", "xyz", "alice", 8);
		filterWithCookie("abc");
		assertRedirected();
		writeToken("def.token", "def", "bob", 8);
		// Two files now share the name def, one .token and one .old.
		writeToken("def.old", "def", "bob", 8);
		filterWithCookie("def");
		assertRedirected();
		// This file has only the OID and username lines and lacks the other token fields.
		FileWriter writer = new FileWriter(new File(folder.getRoot(), "ghi.token"));
		writer.write("OID=ghi\nusername=carol\n");
		writer.close();
		filterWithCookie("ghi");
		assertRedirected();
	}
}
