// The item: its name from the query string; the like mark saves it to the local list.
$(function () {
	var name = decodeURIComponent((location.search.match(/name=([^&]*)/) || ["", ""])[1]);
	$("#title").text(name);
	$(".like").click(function () {
		var items = JSON.parse(localStorage.getItem("items") || "[]");
		if (items.indexOf(name) < 0) { items.push(name); localStorage.setItem("items", JSON.stringify(items)); }
	});
});
