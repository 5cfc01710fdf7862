<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/layouts/taglibs.jspf" %>
<h1><spring:message code="lbl.error.title" text="Error"/></h1>
<spring:message code="${messageKey}" text="" var="text"/>
<div class="alert alert-danger"><c:out value="${text}"/><c:if test="${empty text}"><spring:message code="msg.error.went.wrong"/></c:if></div>
<c:if test="${not empty merged.name}"><p><spring:message code="lbl.project.name" text="Project"/>: <c:out value="${merged.name}"/></p></c:if>
<c:if test="${not empty beid}"><p><c:out value="${beid.bucketHash}/${beid.hash}"/></p></c:if>
<c:if test="${not empty origin or not empty requestURL}"><p><c:out value="${not empty origin ? origin : requestURL}"/></p></c:if>
<p><a href="${ctx}/projects/list_owned"><spring:message code="lbl.project.action.list"/></a></p>
