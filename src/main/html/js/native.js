/*
 * The page's side of the bridge to Java. Every page includes this file.
 * callNative(target, method, arg...): calls a method of the page's ViewService ("viewService"),
 *   its controller ("viewController") or a registered native service (e.g. "appService");
 *   returns the method's result as a string (objects as XML), or null.
 * listen(name, fn): fn(payload) runs for each notification of that name that Java posts.
 * param(name): the transition param of that name, or null.
 * xmlItems(xml): the items of a list Java returns as XML, each an object of its child elements'
 *   texts; [] for an empty reply. xmlObject(el): one element as such an object.
 */
var nativeListeners = {};

function callNative(target, method) {
	var args = Array.prototype.slice.call(arguments, 2);
	return nativeBridge.call(target, method, JSON.stringify(args));
}

function listen(name, fn) {
	(nativeListeners[name] = nativeListeners[name] || []).push(fn);
}

function onNativeNotification(name, payload) {
	var fns = nativeListeners[name] || [];
	for (var i = 0; i < fns.length; i++) {
		fns[i](payload);
	}
}

function param(name) {
	return callNative("viewController", "getTransitionParamByName", name);
}

function xmlItems(xml) {
	var list = [];
	if (!xml) return list;
	var root = new DOMParser().parseFromString(xml, "text/xml").documentElement;
	for (var i = 0; i < root.children.length; i++) list.push(xmlObject(root.children[i]));
	return list;
}

function xmlObject(el) {
	var o = {};
	for (var i = 0; i < el.children.length; i++) o[el.children[i].tagName] = el.children[i].textContent;
	return o;
}
