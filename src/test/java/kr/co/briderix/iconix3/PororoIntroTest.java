/*
 * Robolectric checks of the intro screen. The launcher intent must resolve to PororoIntro, and
 * tapping the go image must start PororoMain and finish the intro. Destroying the intro must leave
 * its images without drawables, and NoSearchActivity must decline the search key.
 */
package kr.co.briderix.iconix3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PororoIntroTest {
	@Test
	public void launcherIntroGoOpensMainScreenAndFinishes() {
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent comes from the merged manifest, so this checks which activity is the
		// launcher entry.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(PororoIntro.class.getName(), launch.getComponent().getClassName());
		ActivityController<PororoIntro> controller = Robolectric.buildActivity(PororoIntro.class, launch).setup();
		PororoIntro intro = controller.get();
		ImageView go = intro.findViewById(R.id.intro_go);

		// The click is handled synchronously, so the started intent is already recorded on the
		// next line.
		go.performClick();

		assertEquals(PororoMain.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		assertTrue(intro.isFinishing());
		// Destroy runs after the finish check, so the drawable assertion tests the destroy path
		// rather than the click.
		controller.destroy();
		assertNull(go.getDrawable());
	}

	@Test
	public void noSearchActivityIgnoresSearchKey() {
		NoSearchActivity activity = Robolectric.buildActivity(NoSearchActivity.class).setup().get();
		// A false result means the search key opens nothing.
		assertFalse(activity.onSearchRequested());
	}
}
