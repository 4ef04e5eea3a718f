<html>
<body>
<p>Remote user: <%= request.getRemoteUser() %></p>
<p>Principal: <%= request.getUserPrincipal().getName() %></p>
</body>
</html>
