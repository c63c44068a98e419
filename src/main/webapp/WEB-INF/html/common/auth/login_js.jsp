<script>
	document.querySelector('main input:not([type=hidden])').focus();
</script>
