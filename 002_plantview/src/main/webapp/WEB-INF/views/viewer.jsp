<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/layouts/taglibs.jspf" %>
<h1><c:out value="${merged.name}"/><c:if test="${not empty hotspot}"> - <c:out value="${hotspot.title}"/></c:if></h1>
<p><a href="${ctx}/player/${merged.id}${empty param.nodeId ? '' : '?nodeId='}<c:out value='${param.nodeId}'/>"><spring:message code="lbl.project.action.player"/></a></p>
<div id="image"></div>
<pre id="config"></pre>
<script>
var viewer = '${viewer}', token = '${imageToken}';
var parts = location.pathname.split('/'), i = parts.lastIndexOf(viewer);
var element = parts.slice(i + 1, i + 4).join('/');
pv.ajax('GET', '/ajax/' + viewer + '/' + element + '/configure' + location.search, null, function (r, status) {
	pv.show('config', r || status);
	var img = document.createElement('img');
	if (viewer === 'zoomify') img.src = pv.url('/ajax/zoomify/' + element + '/TileGroup0/0-0-0.jpg?t=' + token);
	else if (viewer === 'panorama') img.src = pv.url('/ajax/panorama/' + element + '/equirectangular?t=' + token);
	else return;
	img.style.maxWidth = '100%';
	pv.$('image').appendChild(img);
});
</script>
