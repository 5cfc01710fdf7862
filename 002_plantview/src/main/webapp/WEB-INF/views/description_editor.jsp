<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/layouts/taglibs.jspf" %>
<h1><spring:message code="lbl.project.action.edit.description"/>: <c:out value="${merged.name}"/></h1>
<form onsubmit="save(); return false;">
	<textarea id="description" rows="15" cols="100"><c:out value="${project.description}"/></textarea>
	<p><label><input type="checkbox" id="autoOpen" ${project.descriptionAutoOpen ? 'checked' : ''}> <spring:message code="lbl.project.description.auto_open" text="Show when the project opens"/></label></p>
	<button><spring:message code="btn.save" text="Save"/></button> <span id="result"></span>
</form>
<script>
function save() {
	pv.ajax('POST', '/ajax/controller/projects/description',
		{ id: '${merged.id}', description: pv.$('description').value, descriptionAutoOpen: pv.$('autoOpen').checked },
		function (r) { pv.$('result').textContent = r && r.code === 0 ? 'OK' : (r && r.message) || 'Error'; });
}
</script>
