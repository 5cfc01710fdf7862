<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/layouts/taglibs.jspf" %>
<div class="alert alert-info"><spring:message code="msg.security.session_expired"/></div>
<form method="post" action="${ctx}/auth/login">
	<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
	<p><label><spring:message code="lbl.login.username" text="User name"/><br><input name="username"></label></p>
	<p><label><spring:message code="lbl.login.password" text="Password"/><br><input name="password" type="password"></label></p>
	<button><spring:message code="btn.login" text="Sign in"/></button> <a href="${ctx}/login"><spring:message code="lbl.login.title" text="Sign in"/></a>
</form>
