<%--
  Stand-in for the sign-in service, which is outside this project. It checks no password:
  it writes a GAMASSOToken for the name given into the filter's SSO_FILE_DIRECTORY, sets the
  filter's SSO cookie to the token's OID and sends the browser back to returnURL.
  TOKEN_DIRECTORY and COOKIE_NAME must match the filter's settings in WEB-INF/web.xml.
--%>
<%@ page import="java.io.*, java.util.*, edu.welsaro.gama.services.SSO.GAMASSOToken" %>
<%!
	static final String TOKEN_DIRECTORY = "target";
	static final String COOKIE_NAME = "GAMASSO";
%>
<%
	String returnURL = request.getParameter("returnURL");
	String username = request.getParameter("username");
	if (username != null && username.length() > 0) {
		GAMASSOToken token = new GAMASSOToken();
		token.setOID(UUID.randomUUID().toString());
		token.setUsername(username);
		token.setIPaddress(request.getRemoteAddr());
		Calendar created = new GregorianCalendar();
		Calendar expires = (Calendar) created.clone();
		expires.add(Calendar.HOUR, 8);
		token.setCreated(created);
		token.setExpires(expires);
		token.setCredentialString(UUID.randomUUID().toString());
		Writer writer = new FileWriter(new File(TOKEN_DIRECTORY, token.getOID() + ".token"));
		writer.write(token.toString());
		writer.close();
		Cookie cookie = new Cookie(COOKIE_NAME, token.getOID());
		cookie.setPath("/");
		response.addCookie(cookie);
		response.sendRedirect(returnURL != null ? returnURL : "/");
		return;
	}
%>
<html>
<body>
<%-- Posts back to this page's own URL, returnURL included. --%>
<form method="post">
	User name: <input type="text" name="username">
	<input type="submit" value="Sign in">
</form>
</body>
</html>
