/*
 * Lets callers ask which page object currently supplies Watson.OnCreateOptionsMenuListener
 * callbacks.
 */
package com.pelbevo.moshui.ui;

import android.support.v4.app.Watson;

public interface FragmentProvider {
    public Watson.OnCreateOptionsMenuListener getSelected();
}
