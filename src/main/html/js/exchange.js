/*
 * exchange.js: the part that the three point-exchange pages share (a shop coupon, a real gift, due-date
 * reminder SMS). Each includes native.js and pwd.js first, and this at the end of its body. It shows the item
 * of the page's transition params consumeType and consumeRowNum above the page; exchange(method, arg...)
 * sends the typed password (#pwd) as pwdHash with the time, the item and the page's own arguments, and the
 * server's answer is shown in #msg.
 */
var consumeType = param("consumeType"), consumeRowNum = param("consumeRowNum");
document.body.insertAdjacentHTML("afterbegin", '<h3 id="desc"></h3>'
	+ '<p>所需积分 <b id="pricePoint"></b>，您的积分 <span id="appPointCurrentAmount"></span></p>');
function byId(id) { return document.getElementById(id); }
function text(xml, name) {
	var found = xml ? new DOMParser().parseFromString(xml, "text/xml").getElementsByTagName(name) : [];
	return found.length ? found[0].textContent : "";
}
function loadDetail() {
	callNative("viewService", "searchAppPointExchangeDetailData", consumeType, consumeRowNum, "exchange.detail");
}
listen("exchange.detail", function (xml) {
	byId("desc").textContent = text(xml, "desc");
	byId("pricePoint").textContent = Math.round(text(xml, "pricePoint"));
	byId("appPointCurrentAmount").textContent = Math.round(text(xml, "appPointCurrentAmount"));
});
/* "0,<points left>,<number>": done; "-1" wrong password; "-2" too few points; "-3" no such item */
listen("exchange.result", function (result) {
	var code = result.split(",");
	byId("msg").textContent = code[0] == "0" ? "兑换成功，编号 " + code[2]
		: { "-1": "密码错误", "-2": "积分不足", "-3": "该商品已下架" }[code[0]] || "网络错误，请稍后再试";
	loadDetail();
});
function exchange(method) {
	var pwd = byId("pwd").value;
	if (!pwd) { byId("msg").textContent = "请输入登录密码"; return; }
	callNative.apply(null, ["viewService", method, pwdHash(pwd), Date.now(), consumeType, consumeRowNum]
		.concat(Array.prototype.slice.call(arguments, 1), ["exchange.result"]));
}
loadDetail();
