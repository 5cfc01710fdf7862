<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/layouts/taglibs.jspf" %>
<c:choose>
	<c:when test="${not empty error}"><div class="alert alert-danger"><c:out value="${error}"/></div></c:when>
	<c:otherwise>
		<h3><spring:message code="btn.project.download_all" text="Download all"/></h3>
		<table>
			<c:forEach items="${analysis.downloadables}" var="p"><tr><td><c:out value="${p.name}"/></td><td><c:out value="${analysis.getPathToString(p.id)}"/></td></tr></c:forEach>
			<c:forEach items="${analysis.discards}" var="p"><tr><td><c:out value="${p.name}"/></td><td><spring:message code="lbl.project.download_all.discarded" text="No folder found"/></td></tr></c:forEach>
		</table>
		<c:if test="${not empty analysis.downloadables}">
			<form method="post" action="${ctx}/projects/downloadall"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
				<button><spring:message code="btn.project.download_all.start" text="Start"/></button></form>
		</c:if>
	</c:otherwise>
</c:choose>
