package com.garberia.infanette.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Small helpers for driving the account screens against the server stand-in. */
class Screens
{
	/**
	 * Runs the main looper until cond holds (server replies arrive from worker threads); the
	 * looper's clock moves on 100 ms a turn, so the screens' delayed steps run too.
	 */
	static void await(BooleanSupplier cond)
	{
		long deadline = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean())
		{
			if (System.currentTimeMillis() > deadline)
			{
				fail("timed out");
			}
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Waits for the next toast and checks its text. */
	static void awaitToast(String text)
	{
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
	}

	/** Waits until activity starts the given screen (other started intents are passed over); returns its intent. */
	static Intent awaitStarted(Activity activity, Class<?> screen)
	{
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null && next[0].getComponent() != null
				&& screen.getName().equals(next[0].getComponent().getClassName()));
		return next[0];
	}
}
