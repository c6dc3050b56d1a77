/*
 * Lets the tests wait for work done on background threads and handed on to the main looper.
 */
package com.zennora.icamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits, running the main looper's messages, until the condition holds: 5 s at most. */
final class Poll {
	static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		do {
			// The main looper runs nothing on its own here, so each pass delivers queued handler
			// messages before checking; until(() -> true) thus only delivers what is queued.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end);
		assertTrue("condition not met in 5 s", condition.getAsBoolean());
	}
}
