/*
 * Calls IPCamNotify.init twice and checks the registration id: empty before init, non-empty after,
 * the same after the second call, and carried by the last broadcast.
 */
package com.ixrelor.ipcam.lib.Notify;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration: init gives this install a registration id, kept across inits and broadcast. */
@RunWith(RobolectricTestRunner.class)
public class IPCamNotifyTest
{
	@Test
	public void initThenRegistrationId()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric gives each test a fresh application, so nothing is stored before the first
		// init.
		assertEquals("", IPCamNotify.getRegistrationID(app));
		IPCamNotify.init(app);
		String id = IPCamNotify.getRegistrationID(app);
		assertTrue(id.length() > 0);
		// The second init must keep the stored id instead of making a new one.
		IPCamNotify.init(app);
		assertEquals(id, IPCamNotify.getRegistrationID(app));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals(IPCamNotify.ACTION_REGISTRATION_ID, last.getAction());
		assertEquals(id, last.getStringExtra(IPCamNotify.EXTRA_REGISTRATION_ID));
	}
}
