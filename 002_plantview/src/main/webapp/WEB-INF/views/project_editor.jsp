<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/layouts/taglibs.jspf" %>
<h1><spring:message code="lbl.project.editor.menu_support"/></h1>
<form id="editor" onsubmit="save(); return false;">
	<input type="hidden" name="id" value="<c:out value='${projectForm.id}'/>">
	<p><label><spring:message code="lbl.project.name" text="Project"/><br><input name="name" required value="<c:out value='${projectForm.name}'/>"></label></p>
	<p><label><spring:message code="lbl.project.folder" text="Folder"/><br><input name="folder" value="<c:out value='${projectForm.folder}'/>"></label></p>
	<p><label><spring:message code="lbl.project.location" text="Latitude, longitude, altitude"/><br>
		<input name="lat" type="number" step="any" value="${projectForm.location.lat}">
		<input name="lng" type="number" step="any" value="${projectForm.location.lng}">
		<input name="alt" type="number" step="any" value="${projectForm.location.alt}"></label></p>
	<button><spring:message code="btn.save" text="Save"/></button>
</form>
<c:if test="${not empty merged}">
	<p><button onclick="remove()"><spring:message code="btn.project.delete" text="Delete the project"/></button>
	<label><input type="checkbox" id="deletePath"> <spring:message code="lbl.project.delete_path" text="also delete the folder"/></label></p>
</c:if>
<pre id="result"></pre>
<script>
function num(v) { return v === '' ? null : Number(v); }
function save() {
	var f = pv.$('editor').elements;
	var project = { id: f['id'].value || null, name: f['name'].value, folder: f.folder.value,
		location: { lat: num(f.lat.value), lng: num(f.lng.value), alt: num(f.alt.value) } };
	pv.ajax('POST', '/ajax/controller/projects/editor', project, function (r) {
		if (r && r.code === 0) location.href = pv.url('/projects/list_owned'); else pv.show('result', r);
	});
}
function remove() {
	pv.ajax('DELETE', '/ajax/controller/projects/editor', { projectId: '${merged.id}', deletePath: pv.$('deletePath').checked }, function (r) {
		if (r && r.code === 0) location.href = pv.url('/projects/list_owned'); else pv.show('result', r);
	});
}
</script>
