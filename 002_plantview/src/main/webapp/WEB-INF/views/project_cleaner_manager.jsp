<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/layouts/taglibs.jspf" %>
<h1><spring:message code="project.cleaner.header"/>: <c:out value="${merged.name}"/></h1>
<p><c:out value="${merged.localFullPath()}"/></p>
<ul class="tree" id="tree"></ul>
<button onclick="clean()"><spring:message code="btn.cleaner.clean" text="Delete the selected files"/></button>
<pre id="result"></pre>
<script>
var pid = '${merged.id}';
pv.ajax('GET', '/ajax/controller/project/cleaner/toclean/' + pid, null, function (nodes, status) {
	if (status !== 200) { pv.show('result', nodes || status); return; }
	pv.tree(pv.$('tree'), nodes, null, true);
});
function clean() {
	pv.ajax('POST', '/ajax/controller/project/cleaner/doclean/' + pid, pv.checked('tree'), function (r) { pv.show('result', r); });
}
</script>
