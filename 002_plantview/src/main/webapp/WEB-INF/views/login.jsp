<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/layouts/taglibs.jspf" %>
<h1><spring:message code="lbl.login.title" text="Sign in"/></h1>
<sa:alert message="${loginMessage}"/>
<c:set var="failure" value="${SPRING_SECURITY_LAST_EXCEPTION.message}"/>
<c:choose>
	<c:when test="${param.license == 'expired'}"><div class="alert alert-danger"><spring:message code="msg.security.license_expired"/></div></c:when>
	<c:when test="${param.license == 'notFound'}"><div class="alert alert-danger"><spring:message code="msg.security.license_not_found"/></div></c:when>
	<c:when test="${param.accountlocked != null}"><div class="alert alert-danger"><spring:message code="msg.security.user_account.locked"/></div></c:when>
	<c:when test="${param.passwordExpired != null}"><div class="alert alert-danger"><spring:message code="AbstractUserDetailsAuthenticationProvider.credentialsExpired"/></div></c:when>
	<c:when test="${not empty failure and (param.error != null or param.clientSession != null)}"><div class="alert alert-danger"><c:out value="${failure}"/></div></c:when>
	<c:when test="${param.error != null}"><div class="alert alert-danger"><spring:message code="AbstractUserDetailsAuthenticationProvider.badCredentials"/></div></c:when>
</c:choose>
<form method="post" action="${ctx}/auth/login">
	<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
	<p><label><spring:message code="lbl.login.username" text="User name"/><br><input name="username" autofocus></label></p>
	<p><label><spring:message code="lbl.login.password" text="Password"/><br><input name="password" type="password"></label></p>
	<c:if test="${param.clientSession == 'force'}">
		<p><label><input type="checkbox" name="force" value="true" checked> <spring:message code="msg.client.session.in_use"/></label></p>
	</c:if>
	<button><spring:message code="btn.login" text="Sign in"/></button>
</form>
<c:if test="${not empty mockUuid}">
	<h2><spring:message code="lbl.login.anonymous" text="Work without an account"/></h2>
	<form method="post" action="${ctx}/auth/login">
		<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
		<input type="hidden" name="mockUuid" value="${mockUuid}">
		<button id="anonymous"><spring:message code="btn.login.anonymous" text="Open the local workspace"/></button>
	</form>
</c:if>
<p>
	<c:if test="${not empty SYSTEM_PARAMETERS.registrationWebUrl}"><a href="${SYSTEM_PARAMETERS.registrationWebUrl}?returnTo=${returnTo}" target="_blank"><spring:message code="lbl.login.register" text="Create an account"/></a></c:if>
	<c:if test="${not empty SYSTEM_PARAMETERS.forgotPasswordUrl}"><a href="${SYSTEM_PARAMETERS.forgotPasswordUrl}" target="_blank"><spring:message code="lbl.login.forgot_password" text="Forgot password"/></a></c:if>
</p>
<c:if test="${not empty restServiceConfig}"><p><small><spring:message code="lbl.login.server" text="Server"/>: <c:out value="${restServiceConfig.targetURL()}"/></small></p></c:if>
