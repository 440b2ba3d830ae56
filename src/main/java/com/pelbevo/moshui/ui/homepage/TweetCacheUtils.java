/*
 * Keeps a static table of the live timeline, discovery and personal homepage list fragments, so
 * one call can mark all three caches stale. register and unregister fill and clear a slot chosen
 * by the fragment's type. invalidate(Context) then refreshes each live fragment in place. For any
 * empty slot, it removes that list's stored data from the default SharedPreferences.
 */
package com.pelbevo.moshui.ui.homepage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelbevo.moshui.ui.NetworkListFragment;
import com.pelbevo.moshui.ui.my.MyHomepageFragment;
import com.pelbevo.moshui.util.LogUtils;

public class TweetCacheUtils {

  public static final int TIMELINE_FRAGMENT = 0;
  public static final int DISCOVERY_FRAGMENT = 1;
  public static final int MY_HOMEPAGE_FRAGMENT = 2;
  
  private static NetworkListFragment<? , ?>[] mFragmentArray = new NetworkListFragment<?, ?>[3];
  /**
   * Stored entries are keyed by each fragment class's log tag, in the same order as the index
   * constants.
   */
  private static final String[] mFragmentTagArray ={
     LogUtils.makeLogTag(TimeLineFragment.class),
     LogUtils.makeLogTag(DiscoveryFragment.class),
     LogUtils.makeLogTag(MyHomepageFragment.class)
  };
  
  public static void register(NetworkListFragment<?,?> frag){
    // Fragments of any other type are ignored, and a later registration of the same type replaces
    // the earlier one.
    int which = -1;
    if(frag instanceof TimeLineFragment){
      which = TIMELINE_FRAGMENT;
    }
    else if( frag instanceof DiscoveryFragment){
      which = DISCOVERY_FRAGMENT;
    }
    else if( frag instanceof MyHomepageFragment){
      which = MY_HOMEPAGE_FRAGMENT;
    }
    else{
      return;
    }
    mFragmentArray[which] = frag;
  }
  
  public static void unregister(NetworkListFragment<?,?> frag){
    int which = -1;
    if(frag instanceof TimeLineFragment){
      which = TIMELINE_FRAGMENT;
    }
    else if( frag instanceof DiscoveryFragment){
      which = DISCOVERY_FRAGMENT;
    }
    else if( frag instanceof MyHomepageFragment){
      which = MY_HOMEPAGE_FRAGMENT;
    }
    else{
      return;
    }
    mFragmentArray[which] = null;
  }

  /**
   * 内存中有对应的fragment就失效其cache并刷新，否则失效disk中的cache。
   */
  private static void invalidate(int which, Context caller){
    NetworkListFragment<?,?> fragment = mFragmentArray[which];
    if(fragment != null){
      fragment.invalidateCache();
      fragment.refresh();
    }else{
      invalidateDiskCache(which, caller);
    }
  }
  
  public static void invalidate(Context caller){
    invalidate( TIMELINE_FRAGMENT , caller );
    invalidate( DISCOVERY_FRAGMENT , caller);
    invalidate( MY_HOMEPAGE_FRAGMENT , caller);
  }
  
  private static void invalidateDiskCache(int which, Context context){
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    // commit writes synchronously, so the entry is gone before the caller continues.
    sp.edit().remove(mFragmentTagArray[which]).commit();
  }
}
