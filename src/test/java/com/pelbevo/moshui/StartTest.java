/*
 * Checks how the app routes at start: the first launch shows the welcome tour, and a later launch
 * with no account goes to login. The tour is also checked to survive recreation and to start
 * MainActivity only from its last page.
 */
package com.pelbevo.moshui;

import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.pelbevo.moshui.account.LoginActivity;
import com.pelbevo.moshui.ui.welcome.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The app's start: MainActivity routes to the screen that opens. */
public class StartTest extends AppTestBase {

    @Test
    public void firstRunOpensWelcomeThenLaterRunWithoutAccountOpensLogin() {
        // On a fresh install the first launch must start the welcome tour.
        MainActivity first = launch(MainActivity.class);
        started(first, WelcomeActivity.class);

        // The second launch in the same test no longer starts the tour, so the first run has been
        // recorded.
        MainActivity later = launch(MainActivity.class);
        started(later, LoginActivity.class);
    }

    @Test
    public void welcomeTourGoesOnToTheAppFromItsLastPage() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        controller.recreate(); // turned while the tour shows: its pages are restored with their images
        WelcomeActivity welcome = controller.get();
        assertNotNull(((ImageView) welcome.findViewById(R.id.imageView)).getDrawable());
        ViewPager pages = (ViewPager) welcome.findViewById(R.id.vp_pages);
        // Page 2 must not end the tour.
        pages.setCurrentItem(2);
        idle();
        org.junit.Assert.assertFalse(welcome.isFinishing());
        // Page 3 must start MainActivity.
        pages.setCurrentItem(3);
        idle();
        started(welcome, MainActivity.class);
    }
}
