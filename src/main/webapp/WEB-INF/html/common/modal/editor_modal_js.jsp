<%-- the editor as a popup (viewMode=Popup): a picked row goes to the page that opened it --%>
<script>
	imanager.list(editor, function (row) {
		var opener = window.opener || window.parent;
		if (opener && opener !== window && opener.imanagerPicked) {
			opener.imanagerPicked(editor.popupResponse, row);
		}
		window.close();
	});
</script>
