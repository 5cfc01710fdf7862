/* Small helpers shared by the views: ajax calls with the CSRF token, and plain rendering of answers. */
var pv = {
	url: function (path) { return PV_CTX + path; },
	meta: function (name) { var m = document.querySelector('meta[name="' + name + '"]'); return m ? m.content : ''; },
	$: function (id) { return document.getElementById(id); },
	/* done(answer, status): answer is the parsed JSON, or the text when it is not JSON. */
	ajax: function (method, path, body, done) {
		var x = new XMLHttpRequest();
		x.open(method, pv.url(path));
		x.setRequestHeader('X-Requested-With', 'XMLHttpRequest');
		if (pv.meta('_csrf_header')) x.setRequestHeader(pv.meta('_csrf_header'), pv.meta('_csrf'));
		if (body != null && !(body instanceof FormData)) {
			x.setRequestHeader('Content-Type', 'application/json');
			body = JSON.stringify(body);
		}
		x.onload = function () {
			if (x.getResponseHeader('REQUIRES_AUTHENTICATION')) { pv.$('pv-modal').innerHTML = x.responseText; return; }
			var r = x.responseText;
			try { r = JSON.parse(r); } catch (e) { }
			if (done) done(r, x.status);
		};
		x.send(body);
	},
	/* Shows an answer: the message of a ResponseBase, or the whole answer as JSON. */
	show: function (id, r) {
		pv.$(id).textContent = (r && r.message !== undefined && r.code !== undefined)
			? r.message || ('code ' + r.code) : (typeof r === 'string' ? r : JSON.stringify(r, null, 2));
	},
	/* Renders jstree nodes (id, parent, text, children) as a nested list; onClick(node, li) on a name. */
	tree: function (ul, nodes, onClick, checkable) {
		var lis = {};
		(nodes || []).forEach(function (n) {
			var li = document.createElement('li'), span = document.createElement('span');
			if (checkable && n.bucketElement) {
				var box = document.createElement('input');
				box.type = 'checkbox';
				box.beid = n.bucketElement.id;
				li.appendChild(box);
			}
			span.innerHTML = n.text;
			if (onClick) span.onclick = function () { onClick(n, li); };
			li.appendChild(span);
			li.node = n;
			lis[n.id] = li;
			var parent = n.parent && lis[n.parent];
			if (parent) {
				var sub = parent.querySelector('ul') || parent.appendChild(document.createElement('ul'));
				sub.className = 'tree';
				sub.appendChild(li);
			} else {
				ul.appendChild(li);
			}
		});
	},
	/* Bucket element ids of the checked boxes under an element. */
	checked: function (id) {
		return [].slice.call(pv.$(id).querySelectorAll('input[type=checkbox]:checked')).map(function (b) { return b.beid; });
	},
	/* Follows a ProjectClientAction: opens its page, or shows its notice. */
	action: function (r) {
		var a = r && r.response;
		if (!a) { alert(r && r.message ? r.message : 'Error'); return; }
		if (a.type === 'OPEN' && a.action) {
			var target = a.action.charAt(0) === '/' ? pv.url(a.action) : a.action;
			if (a.newWindow) window.open(target, '_blank', a.features || ''); else location.href = target;
		} else if (a.type === 'NOTIFY') {
			alert((a.title || '') + '\n' + (a.body || ''));
		}
	},
	/* Polls a task (GET /ajax/controller/tasks/{id}) and shows its progress; reloads once it ends. */
	poll: function (taskId, id, state) {
		pv.ajax('GET', '/ajax/controller/tasks/' + taskId, null, function (r) {
			var t = r && r.response;
			if (!t) return;
			pv.$(id).textContent = t.state + ' ' + (t.targetDone || 0) + ' / ' + (t.targetTotal || 0) + (t.message ? ' - ' + t.message : '');
			if (t.state !== state) location.reload();
			else if (t.state === 'RUNNING' || t.state === 'CANCELLING') setTimeout(function () { pv.poll(taskId, id, state); }, 2000);
		});
	}
};
