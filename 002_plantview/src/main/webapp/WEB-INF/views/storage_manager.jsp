<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/layouts/taglibs.jspf" %>
<c:set var="last" value="${direction == 'upload' ? lastUpload : lastDownload}"/>
<h1><spring:message code="storage.${direction}.header"/>: <c:out value="${project.name}"/></h1>
<c:if test="${not empty last}">
	<p><spring:message code="lbl.storage.last_task" text="Last transfer"/>:
	<a href="${ctx}/storage/console/${merged.id}/${last.id}?returnTo=/storage/${direction}/${merged.id}"><c:out value="${last.state}"/> <fmt:formatDate value="${last.initDate}" pattern="yyyy-MM-dd HH:mm"/></a></p>
</c:if>
<p class="actions">
	<button onclick="pv.ajax('GET', '/ajax/controller/storage/console/connect/' + pid, null, function (r) { pv.show('result', r); })"><spring:message code="btn.storage.connect" text="Test the connection"/></button>
	<button onclick="pv.ajax('POST', '/ajax/controller/storage/elements/docache/' + pid, null, function (r) { pv.show('result', r); load(); })"><spring:message code="btn.storage.refresh" text="Refresh the server list"/></button>
</p>
<p><c:forEach items="${elementStateClassMap}" var="e"><span class="alert-${e.value}">${e.key}</span> </c:forEach></p>
<ul class="tree" id="tree"></ul>
<p><label><spring:message code="lbl.storage.threads" text="Threads"/> <input id="threads" type="number" min="1" max="${MAX_NO_THREADS}" value="1"></label>
<button onclick="start()"><spring:message code="storage.${direction}.header"/></button></p>
<pre id="result"></pre>
<script>
var pid = '${merged.id}', direction = '${direction}';
function load() {
	pv.$('tree').innerHTML = '';
	pv.ajax('POST', '/ajax/controller/storage/elements/to' + direction + '/' + pid, {}, function (nodes, status) {
		if (status !== 200) { pv.show('result', nodes || status); return; }
		pv.tree(pv.$('tree'), nodes, null, true);
	});
}
function start() {
	var request = { smart: false, beids: pv.checked('tree'), numberOfThreads: Number(pv.$('threads').value) };
	pv.ajax('POST', '/ajax/controller/storage/elements/do' + direction + '/' + pid, request, function (r) {
		if (r && r.code === 0 && r.response) location.href = pv.url('/storage/console/' + pid + '/' + r.response + '?returnTo=/storage/' + direction + '/' + pid);
		else pv.show('result', r);
	});
}
load();
</script>
