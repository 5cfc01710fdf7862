<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/layouts/taglibs.jspf" %>
<h1><c:out value="${merged.name}"/></h1>
<c:if test="${hasUnpubChanges}"><div class="alert alert-info"><spring:message code="txt.project.unpublished_changes" text="This project has changes that are not published."/></div></c:if>
<c:if test="${project.descriptionAutoOpen}"><div><c:out value="${project.description}"/></div></c:if>
<ul class="tree" id="tree"></ul>
<pre id="result" hidden></pre>
<script>
var pid = '${merged.id}';
function openNode(node, li) {
	if (node.children === true) {
		if (li.loaded) return;
		li.loaded = true;
		var sub = li.appendChild(document.createElement('ul'));
		sub.className = 'tree';
		load(node.id, sub);
	} else {
		pv.ajax('GET', '/ajax/controller/project/elements/action/' + pid + '/' + node.id, null, pv.action);
	}
}
function load(parent, ul) {
	pv.ajax('GET', '/ajax/controller/project/elements/tree/' + pid + '/' + parent, null, function (nodes, status) {
		if (status !== 200) { pv.$('result').hidden = false; pv.show('result', nodes || status); return; }
		nodes.forEach(function (n) { n.parent = null; });
		pv.tree(ul, nodes, openNode);
	});
}
load('ROOT', pv.$('tree'));
</script>
