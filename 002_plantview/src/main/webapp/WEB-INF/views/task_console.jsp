<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/layouts/taglibs.jspf" %>
<c:set var="back" value="${not empty param.returnTo and param.returnTo.startsWith('/') and not param.returnTo.startsWith('//') ? param.returnTo : '/projects/list_owned'}"/>
<h1><spring:message code="${titleKey}"/>: <c:out value="${project.name}"/></h1>
<p><a href="${ctx}<c:out value='${back}'/>"><spring:message code="btn.back" text="Back"/></a></p>
<table>
	<tr><th><spring:message code="lbl.task.state" text="State"/></th><td id="progress"><c:out value="${task.state} ${task.targetDone} / ${task.targetTotal}"/><c:if test="${context.cancelling}"> (CANCELLING)</c:if></td></tr>
	<tr><th><spring:message code="lbl.task.dates" text="Started / ended"/></th><td><fmt:formatDate value="${task.initDate}" pattern="yyyy-MM-dd HH:mm:ss"/> / <fmt:formatDate value="${task.endDate}" pattern="yyyy-MM-dd HH:mm:ss"/></td></tr>
	<c:if test="${not empty task.message}"><tr><th><spring:message code="lbl.task.message" text="Message"/></th><td><c:out value="${task.message}"/></td></tr></c:if>
</table>
<c:if test="${task.running}">
	<p><button onclick="pv.ajax('DELETE', '/ajax/controller/tasks/${merged.id}/${task.id}', null, function (r) { pv.show('result', r); })"><spring:message code="btn.task.cancel" text="Cancel"/></button> <span id="result"></span></p>
	<script>pv.poll('${task.id}', 'progress', '${task.state}');</script>
</c:if>
<c:forEach items="${snapshot}" var="group">
	<h3><c:out value="${group.key}"/> (${group.value.size()})<c:if test="${not empty sizeMap[group.key]}"> - ${sizeMap[group.key]} bytes</c:if></h3>
	<table>
		<c:forEach items="${group.value}" var="s">
			<tr><td><c:out value="${s.element.bucketFolder}/${s.element.bucketElementName}"/></td><td>${s.state}</td>
				<td><c:if test="${not empty s.progress}">${s.progress}%</c:if> <c:out value="${s.info}"/></td><td><c:out value="${s.element.message}"/></td></tr>
		</c:forEach>
	</table>
</c:forEach>
