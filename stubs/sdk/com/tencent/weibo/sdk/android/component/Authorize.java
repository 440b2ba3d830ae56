/*
 * Stand-in for the Tencent Weibo SDK's web sign-in page. The stand-in AuthHelper always signs in
 * at once, so the app never needs this page; started anyway, it closes at once without a result.
 */
package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.os.Bundle;

public class Authorize extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
