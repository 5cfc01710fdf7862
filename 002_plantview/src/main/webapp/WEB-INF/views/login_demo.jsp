<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/layouts/taglibs.jspf" %>
<h1><spring:message code="lbl.login.demo" text="Demo"/></h1>
<sa:alert message="${loginMessage}"/>
<c:if test="${not empty SPRING_SECURITY_LAST_EXCEPTION.message}"><div class="alert alert-danger"><c:out value="${SPRING_SECURITY_LAST_EXCEPTION.message}"/></div></c:if>
<c:choose>
	<c:when test="${not empty requestScope.ad1974}">
		<form method="post" action="${ctx}/auth/login">
			<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
			<input type="hidden" name="ad1974" value="${requestScope.ad1974}">
			<button><spring:message code="btn.login.demo" text="Start the demo"/></button>
		</form>
	</c:when>
	<c:otherwise><a href="${ctx}/login"><spring:message code="btn.reload" text="Reload"/></a></c:otherwise>
</c:choose>
