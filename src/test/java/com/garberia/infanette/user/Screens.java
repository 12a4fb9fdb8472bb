/*
 * Two helpers used by the user tests. awaitToast waits for any toast, checks its text and resets
 * the toast record, so the next call waits for a new toast. awaitStarted drains started intents
 * until one targets the wanted screen.
 */
package com.garberia.infanette.user;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.shadows.ShadowToast;

import static com.garberia.infanette.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Small helpers for driving the account screens against the server stand-in. */
class Screens
{
	/** Waits for the next toast and checks its text. */
	static void awaitToast(String text)
	{
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
	}

	/** Waits until activity starts the given screen (other started intents are passed over); returns its intent. */
	static Intent awaitStarted(Activity activity, Class<?> screen)
	{
		// A one-element array lets the lambda store the intent it matched, since a lambda can only
		// capture effectively final locals.
		Intent[] next = new Intent[1];
		// Each check consumes one started intent, so intents for other screens are dropped, and an
		// intent with no component is skipped.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null && next[0].getComponent() != null
				&& screen.getName().equals(next[0].getComponent().getClassName()));
		return next[0];
	}
}
