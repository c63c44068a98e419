<%-- the head of every layout: title, style, and the script that every page uses to call the .json handlers --%>
<meta charset="UTF-8">
<title><tiles:getAsString name="title" /></title>
<style>
	body { font-family: sans-serif; margin: 0; }
	header { background: #2d4a6b; color: #fff; padding: 8px 16px; }
	header form { display: inline; float: right; }
	nav { float: left; width: 200px; padding: 8px; }
	nav ul { list-style: none; padding-left: 12px; }
	main { margin-left: 220px; padding: 8px 16px; }
	main.wide { margin-left: 0; }
	label { display: inline-block; margin: 4px 12px 4px 0; }
	table { border-collapse: collapse; margin: 8px 0; }
	td, th { border: 1px solid #ccc; padding: 2px 6px; }
	tbody tr:hover { background: #eef; cursor: pointer; }
	.error { color: #b00; }
	.current { font-weight: bold; }
	textarea { width: 600px; height: 120px; }
</style>
<script>
	var imanager = {
		ctx: '${pageContext.request.contextPath}',
		csrfHeader: '${_csrf.headerName}',
		csrfToken: '${_csrf.token}',
		window: String(Math.random()),

		/** calls a .json handler; params is a query string, sent as the form body of a POST */
		request: function (method, url, params) {
			var headers = { 'X-IMANAGER-WINDOW': imanager.window }, body = null;
			headers[imanager.csrfHeader] = imanager.csrfToken;
			if ('GET' === method) {
				url += params ? (url.indexOf('?') < 0 ? '?' : '&') + params : '';
			} else {
				headers['Content-Type'] = 'application/x-www-form-urlencoded';
				body = params;
			}
			return fetch(imanager.ctx + url, { method: method, headers: headers, body: body, credentials: 'same-origin' })
				.then(function (response) { return response.json(); });
		},

		/** the value at a dotted and indexed path, as the client's form fields name it */
		value: function (object, path) {
			return path.replace(/\[(\d+)\]/g, '.$1').split('.').reduce(function (o, key) { return null == o ? null : o[key]; }, object);
		},

		/** shows the errors of an answer in #errors; true when there were any */
		errors: function (answer) {
			var box = document.getElementById('errors');
			box.textContent = '';
			(answer.error || []).forEach(function (error) {
				if ('InsufficientAuthentication' === error.field) {
					location.href = imanager.ctx + '/common/auth/login.html';
				}
				var line = document.createElement('div');
				line.textContent = (error.field ? error.field + ': ' : '') + (error.message || error.className);
				box.appendChild(line);
			});
			return 'error' === answer.result;
		},

		/** a labelled input named as the handler binds it */
		input: function (form, name, value, readOnly, type) {
			var label = document.createElement('label'), element = document.createElement(/DataString$/.test(name) ? 'textarea' : 'input');
			label.textContent = name + ' ';
			element.name = name;
			element.value = null == value ? '' : value;
			element.readOnly = !!readOnly;
			if (type) {
				element.type = type;
			}
			label.appendChild(element);
			form.appendChild(label);
			return label;
		},

		/** the form's filled fields as a query string; check boxes carry Spring's field marker */
		params: function (form) {
			var params = new URLSearchParams();
			Array.prototype.forEach.call(form.elements, function (element) {
				if (!element.name || element.disabled) {
					return;
				}
				if ('checkbox' === element.type) {
					params.append('_' + element.name, 'on');
					if (element.checked) {
						params.append(element.name, 'true');
					}
				} else if ('' !== element.value) {
					params.append(element.name, element.value);
				}
			});
			return params.toString();
		},

		/** the search form, the list of a search with its pages, and onRow(row) for a picked row */
		list: function (cfg, onRow) {
			var form = document.getElementById('search'), columns = cfg.fields.split(',').filter(function (f) { return f.indexOf('[]') < 0; });
			(cfg.searchFields ? cfg.searchFields.split(',') : columns).forEach(function (f) { imanager.input(form, f, ''); });
			var button = document.createElement('button');
			button.textContent = 'Search';
			form.appendChild(button);
			form.onsubmit = function () { search(0); return false; };

			function search(pageNo, keyURI) {
				imanager.request('GET', cfg.uri + '/search.json', '_pageNo=' + pageNo + '&' + (keyURI || imanager.params(form))).then(function (answer) {
					if (imanager.errors(answer)) {
						return;
					}
					var table = document.getElementById('list'), pages = document.getElementById('pages');
					table.textContent = '';
					var row = table.createTHead().insertRow();
					columns.forEach(function (f) { row.insertCell().textContent = f; });
					var body = table.createTBody();
					answer.object.page.forEach(function (entity) {
						var tr = body.insertRow();
						columns.forEach(function (f) { tr.insertCell().textContent = imanager.value(entity, f); });
						tr.onclick = function () { onRow(entity); };
					});
					pages.textContent = '';
					[answer.object.prev].concat(answer.object.pages, [answer.object.next]).forEach(function (page, index, all) {
						if (!page) {
							return;
						}
						var link = document.createElement('a');
						link.href = '#';
						link.textContent = 0 === index ? '<' : all.length - 1 === index ? '>' : page.pageNo;
						link.className = page.current ? 'current' : '';
						link.onclick = function () { search(page.pageNo, page.keyURI); return false; };
						pages.appendChild(link);
						pages.appendChild(document.createTextNode(' '));
					});
				});
			}
			search(0);
			return search;
		}
	};
</script>
