/*
 * Each test object owns its own AppRunner; JUnit starts it before every test and stops it after,
 * even when the test fails.
 */
package info.zenberex.fwe.buradomi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppRunner;

/** Each test gets the stand-in server and the runner's device; it launches the app itself. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithApp {
	protected final AppRunner app = new AppRunner();

	@Before
	public void startDevice() throws Exception {
		app.start();
	}

	@After
	public void stopDevice() throws Exception {
		app.stop();
	}
}
