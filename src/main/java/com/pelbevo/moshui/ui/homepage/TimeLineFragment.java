/*
 * Home timeline list built on HomepageBaseFragment, reading from status/home, which also runs a
 * one-time update check.
 */
package com.pelbevo.moshui.ui.homepage;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelbevo.moshui.util.Upgrade;
import com.pelbevo.moshui.util.UriUtils;

public class TimeLineFragment extends HomepageBaseFragment{
  
  private boolean mUpdateChecked = false;
  private Upgrade mUpgrade;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The flag lives on the fragment instance, so recreating only the view does not start a second
    // update check.
    if (!mUpdateChecked){
      mUpdateChecked = true;
      mUpgrade = new Upgrade( this, mActivity, true );
      mUpgrade.checkUpdate();
    }
  }

  @Override
  protected Uri.Builder UriBuilder() {
      return UriUtils.PullBuilder().appendEncodedPath("status/home");
  }
  
  @Override
  public void onRefresh(PullToRefreshBase<ListView> refreshView) {
    super.onRefresh(refreshView);
    // A manual pull also asks DiscoveryFragment to update.
    DiscoveryFragment.update();
  }
  
  @Override
  public void onDetach(){
    super.onDetach();
    // Stops pending update work and drops its registration when the fragment leaves its activity.
    mUpgrade.cancelAll();
    mUpgrade.unregister();
  }
  
}
