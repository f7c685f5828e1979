/*
 * Launches Hime from the package's launcher intent with the billing service bound, then checks the
 * start page given to the WebView, that billing set-up is done, and the four image buttons the
 * menu key shows, printing what it finds. Button colours are read from the centre pixel of each
 * image.
 */
package jp.ne.obbelor.googleplay_hime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.ne.obbelor.iab.IabManager;

/** Starts the app as a phone would: the launcher intent, create, start and resume. */
@RunWith(RobolectricTestRunner.class)
public class HimeStartTest {
	private static final String[] NAMES = {"zoom in", "zoom out", "return", "home"};

	@Test
	public void launcherStartsAtTheStartPageWithTheGameLinkAndMenuButtons() {
		Phone.setUp();
		// The launcher intent comes from the package manager, as a home screen would get it.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage("jp.ne.obbelor.googleplay_hime");
		Hime hime = Robolectric.buildActivity(Hime.class, launch).setup().get();

		String page = shadowOf(Phone.webView(hime)).getLastLoadDataWithBaseURL().data;
		System.out.println("Page given to the WebView:\n" + page);
		assertTrue(page.contains("http://game.example"));
		// The page template's version placeholder must have been replaced.
		assertFalse(page.contains("<##VER_INFO##>"));
		// True only once the bound billing service answered isBillingSupported with OK.
		assertTrue(IabManager.commonInstance().isSetupDone());

		hime.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ViewGroup frame = (ViewGroup) ((ViewGroup) hime.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup bar = (ViewGroup) frame.getChildAt(1);
		System.out.println("Buttons the menu key shows: " + bar.getChildCount());
		String[] colours = new String[bar.getChildCount()];
		for (int i = 0; i < bar.getChildCount(); i++) {
			Bitmap image = ((BitmapDrawable) ((ImageButton) bar.getChildAt(i)).getDrawable()).getBitmap();
			// The centre pixel with alpha masked off, printed as six hex digits.
			colours[i] = String.format("#%06X", image.getPixel(image.getWidth() / 2, image.getHeight() / 2) & 0xFFFFFF);
			System.out.println("  " + NAMES[i] + ": ImageButton " + image.getWidth() + "x" + image.getHeight() + " " + colours[i]);
		}
		assertEquals(4, bar.getChildCount());
		// the app's own placeholders (ic_menu_zoomout, icon_nw) under R's ids
		assertEquals("#1E6EC8", colours[1]);
		assertEquals("#28A046", colours[3]);
	}
}
