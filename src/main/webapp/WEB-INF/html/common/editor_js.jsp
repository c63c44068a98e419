<%-- the editor: a list of the search, a row opened as a form of its fields, save and delete when the mode is Open --%>
<script>
	(function () {
		var cfg = editor, keys = cfg.keys.split(','), history = '/common/metaHistory' === cfg.uri, userEditor = '/edit' === cfg.objectPath;
		var form = document.getElementById('entity'), buttons = document.getElementById('buttons');
		var search = imanager.list(cfg, open);

		/** the privilege popup hands its picked row back to the field it was opened for */
		window.imanagerPicked = function (name, row) {
			form.elements[name].value = row.privilegeId;
		};

		function button(text, action) {
			var element = document.createElement('button');
			element.textContent = text;
			element.onclick = action;
			buttons.appendChild(element);
		}

		function answered(answer) {
			if (!imanager.errors(answer)) {
				form.textContent = '';
				buttons.textContent = '';
				search(0);
			}
		}

		function open(row) {
			if (!row && !userEditor) {
				show({}, true, cfg.mode);
				return;
			}
			var params = new URLSearchParams();
			keys.forEach(function (key) { if (row) params.append(key, imanager.value(row, key)); });
			imanager.request('GET', cfg.uri + cfg.objectPath + '.json', params.toString()).then(function (answer) {
				if (!imanager.errors(answer)) {
					show(answer.object, !row, answer.viewMode || cfg.mode);
				}
			});
		}

		function show(object, isNew, mode) {
			form.textContent = '';
			buttons.textContent = '';
			cfg.fields.split(',').forEach(function (field) {
				var at = field.indexOf('[]');
				if (0 > at) {
					var label = imanager.input(form, field, imanager.value(object, field), !isNew && 0 <= keys.indexOf(field));
					if (/PrivilegeId$/.test(field)) {
						picker(label);
					}
					return;
				}
				var name = field.substring(0, at), rest = field.substring(at + 2), list = object[name] || [];
				for (var index = 0; index <= list.length; index++) {
					picker(imanager.input(form, name + '[' + index + ']' + rest, index < list.length ? imanager.value(list[index], rest.substring(1)) : ''));
				}
			});
			if (userEditor) {
				imanager.input(form, 'passwordNew', '', false, 'password');
				(object.totalUserPrivileges || []).forEach(function (privilege, index) {
					var line = document.createElement('div');
					line.textContent = (privilege.role ? 'role ' : '') + privilege.privilegeId + ' ';
					['member', 'admin'].forEach(function (flag) {
						var check = imanager.input(line, 'totalUserPrivileges[' + index + '].' + flag, '', false, 'checkbox').firstElementChild;
						check.checked = privilege[flag];
						check.disabled = privilege.readOnly;
					});
					form.appendChild(line);
				});
			}
			if ('Open' !== mode) {
				return;
			}
			if (history) {
				button('Restore', function () { imanager.request('POST', cfg.uri + '/restore.json', imanager.params(form)).then(answered); });
				return;
			}
			button('Save', function () {
				imanager.request('POST', cfg.uri + cfg.objectPath + '.json' + (isNew ? '?_method=PUT' : ''), imanager.params(form)).then(answered);
			});
			if (!isNew) {
				button('Delete', function () {
					imanager.request('POST', cfg.uri + cfg.objectPath + '.json?_method=DELETE', imanager.params(form)).then(answered);
				});
			}
		}

		function picker(label) {
			var pick = document.createElement('button');
			pick.type = 'button';
			pick.textContent = '...';
			pick.onclick = function () {
				window.open(imanager.ctx + '/common/privilege/popup.html?viewMode=Popup&_client_mode=b&popupResponse='
						+ encodeURIComponent(label.firstElementChild.name), 'privilege', 'width=800,height=600');
			};
			label.appendChild(pick);
		}

		if ('Open' === cfg.mode && !history) {
			var create = document.createElement('button');
			create.textContent = 'New';
			create.onclick = function () { open(null); };
			document.getElementById('pages').after(create);
		}
	})();
</script>
