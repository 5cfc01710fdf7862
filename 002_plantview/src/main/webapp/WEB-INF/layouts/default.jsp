<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/layouts/taglibs.jspf" %><tiles:importAttribute name="titleKey" scope="request"/><tiles:importAttribute name="messageKey" scope="request" ignore="true"/><tiles:importAttribute name="direction" scope="request" ignore="true"/><tiles:importAttribute name="viewer" scope="request" ignore="true"/><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><spring:message code="${titleKey}" text="${titleKey}"/></title>
<meta name="_csrf" content="${_csrf.token}"><meta name="_csrf_header" content="${_csrf.headerName}">
<link rel="stylesheet" href="${ctx}/css/plantview.css">
<script>var PV_CTX = '${ctx}';</script>
<script src="${ctx}/js/plantview.js"></script>
</head>
<body>
<header>
	<img src="${ctx}/img/plantview_white.png" alt="" height="24">
	<c:if test="${pageContext.request.userPrincipal != null}">
		<a href="${ctx}/projects/list_owned"><spring:message code="lbl.project.action.list"/></a>
		<c:if test="${not empty menu_support}"> &rsaquo; <a href="${ctx}${menu_path}"><c:out value="${menu_support}"/></a></c:if>
		<c:if test="${not empty merged}"> &rsaquo; <c:out value="${merged.name}"/></c:if>
		<span class="right">
			<c:out value="${pageContext.request.userPrincipal.name}"/>
			<c:if test="${not empty RELEASE_AVAILABLE.url}"><a href="${RELEASE_AVAILABLE.url}" target="_blank"><spring:message code="lbl.release.available" text="New version"/> <c:out value="${RELEASE_AVAILABLE.version}"/></a></c:if>
			<c:if test="${not SERVER_MODE.demoMode}">
				<form class="inline" method="post" action="${ctx}/auth/logout"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"><button><spring:message code="btn.logout" text="Sign out"/></button></form>
			</c:if>
		</span>
	</c:if>
</header>
<main>
	<sa:alert message="${alert_message}"/>
	<tiles:insertAttribute name="body"/>
</main>
<div id="pv-modal"></div>
</body>
</html>
