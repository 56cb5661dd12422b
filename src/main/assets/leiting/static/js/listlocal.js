// The local list: the items saved on this device, kept in localStorage as a JSON array.
showList(JSON.parse(localStorage.getItem("items") || "[]"));
