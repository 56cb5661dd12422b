// The list: one line per item, each opening item.html with its name.
function showList(names) {
	$(function () {
		$.each(names, function (i, name) {
			$("#list").append($("<li>").append($("<a>").attr("href", "item.html?name=" + encodeURIComponent(name)).text(name)));
		});
		$(".top").click(function () { window.scrollTo(0, 0); });
	});
}
