/*
 * pwd.js: how a page turns a typed password into the loginPwd it sends.
 * Every page that sends a password (log in, register, forgotten and changed password,
 * phone binding, point exchange) includes this file and sends pwdHash(typed): the
 * lower-case hex MD5 of the password's UTF-8 bytes (LoginService names it loginPwdMD5).
 * The server keeps that value and compares it as it comes.
 */
function pwdHash(text) {
	var s = unescape(encodeURIComponent(text)), n = s.length, w = [], i;
	for (i = 0; i < n; i++) w[i >> 2] |= s.charCodeAt(i) << ((i % 4) * 8);
	w[n >> 2] |= 0x80 << ((n % 4) * 8);
	var len = (((n + 8) >> 6) + 1) * 16;
	for (i = 0; i < len; i++) w[i] = w[i] | 0;
	w[len - 2] = n * 8;
	var rot = [7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21], k = [];
	for (i = 0; i < 64; i++) k[i] = Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296) | 0;
	var h = [0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476];
	for (var blk = 0; blk < len; blk += 16) {
		var a = h[0], b = h[1], c = h[2], d = h[3];
		for (i = 0; i < 64; i++) {
			var f, g;
			if (i < 16) { f = (b & c) | (~b & d); g = i; }
			else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
			else if (i < 48) { f = b ^ c ^ d; g = (3 * i + 5) % 16; }
			else { f = c ^ (b | ~d); g = (7 * i) % 16; }
			var x = (a + f + k[i] + w[blk + g]) | 0, r = rot[(i >> 4) * 4 + i % 4];
			a = d; d = c; c = b;
			b = (b + ((x << r) | (x >>> (32 - r)))) | 0;
		}
		h[0] = (h[0] + a) | 0; h[1] = (h[1] + b) | 0; h[2] = (h[2] + c) | 0; h[3] = (h[3] + d) | 0;
	}
	var hex = "";
	for (i = 0; i < 16; i++) hex += (((h[i >> 2] >>> ((i % 4) * 8)) & 255) | 256).toString(16).substring(1);
	return hex;
}
