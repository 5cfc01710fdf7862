<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/layouts/taglibs.jspf" %>
<c:set var="csrf"><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"></c:set>
<h1><spring:message code="lbl.project.action.list"/></h1>
<sa:alert message="${alert_message_list_error}"/>
<c:if test="${offlineUserEmptyProjects}"><div class="alert alert-info"><spring:message code="txt.project.list.offline_empty" text="No project yet: import a project package to start."/></div></c:if>
<c:if test="${not empty botCompany}">
	<p><spring:message code="lbl.project.list.bot_schedule" text="Next synchronisation"/>: <c:out value="${botScheduleEstimation}"/>
	<c:if test="${not empty diskSpaceInfo}"> - <spring:message code="lbl.project.list.quota" text="Quota (bytes)"/>: ${diskSpaceInfo.quota}</c:if></p>
</c:if>
<p class="actions">
	<c:if test="${projectsMerged.canCreateProjects}"><a href="${ctx}/projects/editor/create"><spring:message code="btn.project.create" text="New project"/></a></c:if>
	<label><spring:message code="btn.project.import" text="Import a package"/> <input type="file" id="importData" onchange="importPackage('')"></label>
	<c:if test="${not empty projectsMerged.downloadables and projectsMerged.notDownloadAllRunning()}">
		<a href="#" onclick="pv.ajax('GET', '/ajax/controller/projects/downloadall', null, function (r) { pv.$('downloadAll').innerHTML = r; }); return false;"><spring:message code="btn.project.download_all" text="Download all"/></a>
	</c:if>
</p>
<div id="downloadAll"></div>
<pre id="importResult" hidden></pre>
<c:if test="${not empty projectsMerged.runningTasks or projectsMerged.downloadAllRunning}">
	<h2><spring:message code="lbl.project.list.tasks" text="Running tasks"/></h2>
	<ul>
		<c:if test="${projectsMerged.downloadAllRunning}"><li><c:out value="${projectsMerged.downloadAllTask.name}"/> <c:out value="${projectsMerged.downloadAllTask.state}"/></li></c:if>
		<c:forEach items="${projectsMerged.runningTasks}" var="t"><li><c:out value="${t.name} ${t.description} ${t.state} ${t.targetDone}/${t.targetTotal}"/></li></c:forEach>
	</ul>
</c:if>
<table>
	<tr><th><spring:message code="lbl.project.name" text="Project"/></th><th><spring:message code="lbl.project.folder" text="Folder"/></th><th><spring:message code="lbl.project.checkin" text="Published"/></th><th></th></tr>
	<c:forEach items="${projectsMerged.projects}" var="p">
	<tr>
		<td><c:out value="${p.name}"/><c:if test="${unpublishedChanges.contains(p.id)}"> *</c:if></td>
		<td><c:out value="${p.localFullPath()}"/></td>
		<td><fmt:formatDate value="${p.projectListCheckinDate}" pattern="yyyy-MM-dd HH:mm"/> <c:out value="${p.projectListCheckinMessage}"/></td>
		<td class="actions">
			<c:if test="${p.canRead()}">
				<a href="${ctx}/player/${p.id}"><spring:message code="lbl.project.action.player"/></a>
				<a href="${ctx}/editor/${p.id}/elements"><spring:message code="lbl.project.action.edit.elements"/></a>
			</c:if>
			<c:if test="${p.canRead() or p.canEdit()}"><a href="${ctx}/editor/${p.id}/hotspots"><spring:message code="lbl.project.action.edit.hotspots"/></a></c:if>
			<c:if test="${p.canEditComplete()}"><a href="${ctx}/editor/${p.id}/description"><spring:message code="lbl.project.action.edit.description"/></a>
				<a href="${ctx}/projects/editor/${p.id}"><spring:message code="lbl.project.editor.menu_support"/></a></c:if>
			<c:if test="${p.canUseCleanerServices()}"><a href="${ctx}/projects/cleaner/${p.id}"><spring:message code="project.cleaner.header"/></a></c:if>
			<c:if test="${p.canStorageUpload()}"><a href="${ctx}/storage/upload/${p.id}"><spring:message code="storage.upload.header"/></a></c:if>
			<c:if test="${p.canStorageDownload()}"><a href="${ctx}/storage/download/${p.id}"><spring:message code="storage.download.header"/></a></c:if>
			<c:if test="${p.canExport()}"><a href="${ctx}/projects/exchange/${p.id}"><spring:message code="btn.project.export" text="Export"/></a></c:if>
			<c:set var="t" value="${p.currentTask()}"/>
			<c:if test="${not empty t}">
				<c:choose>
					<c:when test="${t.name == 'ANALYZER'}"><c:set var="console" value="/analyzer/"/></c:when>
					<c:when test="${t.name == 'RECAPCONV'}"><c:set var="console" value="/recap-converter/"/></c:when>
					<c:when test="${t.name == 'E57PVZ'}"><c:set var="console" value="/e57pvz-compressor/"/></c:when>
					<c:when test="${t.name == 'STORE' or t.name == 'RETRIEVE'}"><c:set var="console" value="/storage/console/"/></c:when>
					<c:otherwise><c:set var="console" value=""/></c:otherwise>
				</c:choose>
				<c:if test="${not empty console}"><a href="${ctx}${console}${p.id}/${t.id}?returnTo=/projects/list_owned"><c:out value="${t.name} ${t.state}"/></a></c:if>
			</c:if>
			<details><summary><spring:message code="lbl.project.more_actions" text="More"/></summary>
				<c:if test="${p.canDownload() or p.canDownloadPath() or p.canSynchronize() or p.canSynchronizeDelete()}">
					<form method="post" action="${ctx}/projects/download">${csrf}<input type="hidden" name="projectId" value="${p.id}">
						<input type="hidden" name="refresh" value="${p.existsLocal()}">
						<input name="projectPath" placeholder="<spring:message code='lbl.project.path' text='Local folder'/>" value="<c:out value='${p.localPath()}'/>">
						<select name="importType"><option>REPLACE</option><option>INSERT_UPDATE</option></select>
						<button><spring:message code="btn.project.download" text="Get server version"/></button></form>
				</c:if>
				<c:if test="${p.canPublish()}">
					<form method="post" action="${ctx}/projects/checkin">${csrf}<input type="hidden" name="projectId" value="${p.id}">
						<input name="message" placeholder="<spring:message code='lbl.project.checkin.message' text='Message'/>">
						<select name="importType"><option>REPLACE</option><option>INSERT_UPDATE</option></select>
						<button><spring:message code="btn.project.checkin" text="Publish"/></button></form>
				</c:if>
				<c:if test="${p.canAnalyze()}">
					<form method="post" action="${ctx}/analyzer/${p.id}">${csrf}
						<c:if test="${p.canAnalyzeComplete()}"><label><input type="checkbox" name="complete" value="true"> <spring:message code="lbl.analyzer.complete" text="Complete"/></label>
							<label><input type="checkbox" name="clearCache" value="true"> <spring:message code="lbl.analyzer.clear_cache" text="Clear cache"/></label>
							<label><input type="checkbox" name="deleteMissing" value="true"> <spring:message code="lbl.analyzer.delete_missing" text="Delete missing"/></label></c:if>
						<input name="numberOfThreads" type="number" min="1" max="${MAX_NO_THREADS}" value="1">
						<button><spring:message code="lbl.analyzer.console"/></button></form>
				</c:if>
				<c:if test="${p.canUseRecapConverter()}">
					<form method="post" action="${ctx}/recap-converter/${p.id}">${csrf}<label><input type="checkbox" name="overwrite" value="true"> <spring:message code="lbl.overwrite" text="Overwrite"/></label>
						<button><spring:message code="lbl.recap.converter.console"/></button></form>
				</c:if>
				<c:if test="${p.canUseE57PvzCompressor()}">
					<form method="post" action="${ctx}/e57pvz-compressor/${p.id}">${csrf}<label><input type="checkbox" name="overwrite" value="true"> <spring:message code="lbl.overwrite" text="Overwrite"/></label>
						<button><spring:message code="lbl.e57pvz.console"/></button></form>
				</c:if>
				<c:if test="${p.canActivateOnlineEditMode()}">
					<form method="post" action="${ctx}/projects/online_edit_activate">${csrf}<input type="hidden" name="projectId" value="${p.id}"><button><spring:message code="btn.project.online_edit.activate" text="Edit online"/></button></form>
				</c:if>
				<c:if test="${p.onlineEditMode}">
					<form method="post" action="${ctx}/projects/online_edit_deactivate">${csrf}<input type="hidden" name="projectId" value="${p.id}"><button><spring:message code="btn.project.online_edit.deactivate" text="Stop editing online"/></button></form>
				</c:if>
				<c:if test="${p.canImport()}">
					<label><spring:message code="btn.project.import" text="Import a package"/> <input type="file" id="importData${p.id}" onchange="importPackage('${p.id}')"></label>
				</c:if>
				<c:if test="${p.canChangePath()}">
					<form onsubmit="changePath('${p.id}', this.path.value); return false;"><input name="path" placeholder="<spring:message code='lbl.project.path' text='Local folder'/>" value="<c:out value='${p.localPath()}'/>">
						<button><spring:message code="btn.project.change_path" text="Change folder"/></button></form>
				</c:if>
				<c:if test="${p.canDelete()}">
					<button onclick="deleteLocally('${p.id}')"><spring:message code="btn.project.delete_locally" text="Remove from this workspace"/></button>
					<label><input type="checkbox" id="deletePath${p.id}"> <spring:message code="lbl.project.delete_path" text="also delete the folder"/></label>
				</c:if>
			</details>
		</td>
	</tr>
	</c:forEach>
</table>
<script>
function importPackage(projectId) {
	var form = new FormData();
	form.append('data', pv.$('importData' + projectId).files[0]);
	pv.ajax('POST', '/projects/exchange' + (projectId ? '/' + projectId : ''), form, function (r) {
		pv.$('importResult').hidden = false;
		pv.show('importResult', r);
		if (r && r.code === 0) location.reload();
	});
}
function changePath(projectId, path) {
	pv.ajax('POST', '/ajax/controller/projects/changepath', { projectId: projectId, path: path }, function (r) {
		if (r && r.code === 0) location.reload(); else { pv.$('importResult').hidden = false; pv.show('importResult', r); }
	});
}
function deleteLocally(projectId) {
	pv.ajax('DELETE', '/ajax/controller/projects', { projectId: projectId, deletePath: pv.$('deletePath' + projectId).checked }, function (r) {
		if (r && r.code === 0) location.reload(); else { pv.$('importResult').hidden = false; pv.show('importResult', r); }
	});
}
</script>
