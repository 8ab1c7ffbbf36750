// Shared script of the region pages. The app adds its page bridge as "Android"
// (WebViewFragment.JS_INTERFACE); pages call it directly from their links.

// Labels carry their Slovak text in data-sk; it replaces the English one when the app runs in Slovak.
function applyLanguage() {
	if (typeof Android === 'undefined') return;
	var lang = Android.getAppLanguage();
	document.documentElement.lang = lang;
	if (lang !== 'sk') return;
	var labels = document.querySelectorAll('[data-sk]');
	for (var i = 0; i < labels.length; i++) {
		labels[i].textContent = labels[i].getAttribute('data-sk');
	}
}

// Shows the app version in an element with id "version".
function showVersion() {
	var el = document.getElementById('version');
	if (el && typeof Android !== 'undefined') el.textContent = Android.getVersionName();
}

// Shows the export link (id "export") only when there are own trails to export.
function showExport() {
	var el = document.getElementById('export');
	if (el && typeof Android !== 'undefined' && Android.isExport()) el.className = 'button';
}

window.addEventListener('load', function () {
	applyLanguage();
	showVersion();
	showExport();
});
