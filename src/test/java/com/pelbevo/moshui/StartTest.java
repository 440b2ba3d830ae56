package com.pelbevo.moshui;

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
}
