<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/layouts/taglibs.jspf" %>
<h1><spring:message code="lbl.project.action.edit.hotspots"/>: <c:out value="${merged.name}"/></h1>
<c:if test="${merged.canEdit()}">
	<form onsubmit="create(); return false;">
		<input id="title" required placeholder="<spring:message code='lbl.hotspot.title' text='Title'/>">
		<input id="notes" placeholder="<spring:message code='lbl.hotspot.notes' text='Notes'/>">
		<button><spring:message code="btn.hotspot.create" text="Add"/></button>
	</form>
</c:if>
<p class="actions">
	<button onclick="exportCsv()"><spring:message code="btn.hotspot.export" text="Export CSV"/></button>
	<c:if test="${hotspotSpatialState.canMigrate()}"><button onclick="pv.ajax('POST', '/hotspots/spatial/migration/analyze/${merged.id}', [], function (r) { pv.show('result', r); })"><spring:message code="btn.hotspot.migration.analyze" text="Spatial migration: analyze"/></button></c:if>
</p>
<table id="hotspots"><tr><th><spring:message code="lbl.hotspot.title" text="Title"/></th><th><spring:message code="lbl.hotspot.notes" text="Notes"/></th><th></th></tr></table>
<pre id="result"></pre>
<script>
var pid = '${merged.id}', canEdit = ${merged.canEdit()};
function load() {
	pv.ajax('GET', '/ajax/controller/project/hotspots/' + pid, null, function (r) {
		var table = pv.$('hotspots');
		while (table.rows.length > 1) table.deleteRow(1);
		if (!r || r.code !== 0) { pv.show('result', r); return; }
		r.response.forEach(function (h) {
			var row = table.insertRow();
			row.insertCell().textContent = h.title;
			row.insertCell().textContent = h.notes || '';
			if (canEdit) {
				var b = document.createElement('button');
				b.textContent = 'x';
				b.onclick = function () { pv.ajax('DELETE', '/ajax/controller/project/hotspots/' + pid + '/' + h.id.hotspotId, null, load); };
				row.insertCell().appendChild(b);
			}
		});
	});
}
function create() {
	pv.ajax('PUT', '/ajax/controller/project/hotspots/' + pid, { id: { projectId: pid }, title: pv.$('title').value, notes: pv.$('notes').value }, function (r) {
		pv.show('result', r);
		load();
	});
}
function exportCsv() {
	var x = new XMLHttpRequest();
	x.open('POST', pv.url('/hotspots/csv/exchange/export/' + pid));
	x.setRequestHeader('Content-Type', 'application/json');
	if (pv.meta('_csrf_header')) x.setRequestHeader(pv.meta('_csrf_header'), pv.meta('_csrf'));
	x.responseType = 'blob';
	x.onload = function () {
		var a = document.createElement('a'), d = x.getResponseHeader('Content-Disposition') || '';
		a.href = URL.createObjectURL(x.response);
		a.download = (d.match(/filename="?([^";]+)/) || [0, 'hotspots.csv'])[1];
		document.body.appendChild(a);
		a.click();
	};
	x.send(JSON.stringify({ delimiter: 'COMMA' }));
}
load();
</script>
