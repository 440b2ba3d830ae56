package com.pelbevo.moshui;

import android.support.v4.view.ViewPager;

import com.pelbevo.moshui.account.LoginActivity;
import com.pelbevo.moshui.ui.welcome.WelcomeActivity;

import org.junit.Test;

/** The app's start: MainActivity routes to the screen that opens. */
public class StartTest extends AppTestBase {

    @Test
    public void firstRunOpensWelcomeThenLaterRunWithoutAccountOpensLogin() {
        MainActivity first = launch(MainActivity.class);
        started(first, WelcomeActivity.class);

        MainActivity later = launch(MainActivity.class);
        started(later, LoginActivity.class);
    }

    @Test
    public void welcomeTourGoesOnToTheAppFromItsLastPage() {
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        ViewPager pages = (ViewPager) welcome.findViewById(R.id.vp_pages);
        pages.setCurrentItem(2);
        idle();
        org.junit.Assert.assertFalse(welcome.isFinishing());
        pages.setCurrentItem(3);
        idle();
        started(welcome, MainActivity.class);
    }
}
