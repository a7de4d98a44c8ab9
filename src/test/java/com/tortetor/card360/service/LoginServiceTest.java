/*
 * Checks LoginService against a BackendStandIn: a wrong password answers "-1" and leaves no
 * unexpired user, the right one answers "0" and makes U0001 the current user, and ticket login
 * holds only as long as the server's ticket lifetime. pwdHash produces the hex form that the pages
 * send and is also used by SyncDataServiceTest.
 */
package com.tortetor.card360.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tortetor.card360.data.DB.LoginUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {

	private BackendStandIn server;

	@Before
	public void setUp() throws Exception {
		server = new BackendStandIn().start().useAsProxy();
		AppService.singleton().initApp();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The password as the pages send it (js/pwd.js): its MD5 hex. */
	public static String pwdHash(String password) throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
		// %032x pads with leading zeros, since a digest starting with a zero byte would otherwise
		// give fewer than 32 hex digits; signum 1 keeps the BigInteger positive.
		return String.format("%032x", new BigInteger(1, md5));
	}

	@Test
	public void logsInWithThePasswordThenByTicketUntilTheTicketExpires() throws Exception {
		LoginService loginService = LoginService.singleton();
		long now = System.currentTimeMillis();
		assertEquals("-1", loginService.loginWithLoginId("demo@service.example", pwdHash("wrong"), now).getReturnCode());
		assertFalse(loginService.isCurrentLoginUserNotExpired());

		// A 1500 ms lifetime, set before login so that the ticket issued next carries it.
		server.state().ticketLifeMillis = 1500;
		LoginUser user = loginService.loginWithLoginId("demo@service.example", pwdHash("demo1234"), now);
		assertEquals("0", user.getReturnCode());
		assertEquals("U0001", loginService.getCurrentLoginUser().getUserId());
		assertTrue(loginService.loginByTicket());
		assertTrue(loginService.isCurrentLoginUserNotExpired());

		// 1600 ms is past the 1500 ms lifetime, so the ticket login must now fail and the user
		// count as expired.
		Thread.sleep(1600);
		assertFalse(loginService.loginByTicket());
		assertFalse(loginService.isCurrentLoginUserNotExpired());
	}
}
