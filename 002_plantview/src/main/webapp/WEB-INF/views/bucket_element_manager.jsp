<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/layouts/taglibs.jspf" %>
<h1><spring:message code="lbl.project.action.edit.elements"/>: <c:out value="${merged.name}"/></h1>
<p><button onclick="pv.ajax('GET', '/ajax/controller/bucket/elements/ondisk/${merged.id}', null, function (r) { pv.show('result', r); })"><spring:message code="btn.bucket.ondisk" text="Files on disk"/></button></p>
<ul class="tree" id="tree"></ul>
<pre id="result"></pre>
<script>
var pid = '${merged.id}';
pv.ajax('GET', '/ajax/controller/bucket/elements/tree/' + pid, null, function (nodes, status) {
	if (status !== 200) { pv.show('result', nodes || status); return; }
	pv.tree(pv.$('tree'), nodes, function (n) {
		if (n.bucketElement) pv.ajax('POST', '/ajax/controller/bucket/elements/action', n.bucketElement.id, pv.action);
	});
});
</script>
