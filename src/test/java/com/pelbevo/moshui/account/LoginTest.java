package com.pelbevo.moshui.account;

import static org.junit.Assert.assertEquals;

import com.pelbevo.moshui.AppTestBase;
import com.pelbevo.moshui.app.App;
import com.pelbevo.moshui.ui.login.LoginUserInfoActivity;

import org.junit.Test;

public class LoginTest extends AppTestBase {

    @Test
    public void passwordLoginOfNewUserOpensSetup() {
        register("alice", "secret1");
        signIn("alice", "secret1", LoginUserInfoActivity.class);
        assertEquals("alice", App.getMe().login_name);
    }

    @Test
    public void passwordLoginOfUserWhoFollowsANotebookOpensTop() {
        com.pelbevo.moshui.ui.TopActivity top = signInToTop("alice", "secret1");
        waitFor("menu", () -> top.getMenuFragment() != null);
    }
}
