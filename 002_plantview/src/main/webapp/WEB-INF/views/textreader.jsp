<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/layouts/taglibs.jspf" %>
<h1><c:out value="${textreader_title}"/></h1>
<p><button onclick="pv.ajax('GET', '/textreader/plantview-log-folder', null, function (r) { pv.show('result', r); })"><spring:message code="btn.textreader.open_folder" text="Open the folder"/></button> <span id="result"></span></p>
<div id="buffer" style="font-family: monospace; white-space: nowrap; height: 70vh; overflow: auto;">${textreader_buffer}</div>
<c:if test="${textreader_scroll_bottom}"><script>pv.$('buffer').scrollTop = pv.$('buffer').scrollHeight;</script></c:if>
