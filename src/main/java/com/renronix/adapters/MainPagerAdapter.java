/*
 * Fills the shared pager base with four main tabs in fixed order: Home, Ranking, Notifications and
 * Me. Each fragment is created fresh with its title, and setHideTitle is turned on.
 */
package com.renronix.adapters;

import android.app.FragmentManager;

import com.renronix.screens.home.HomeFragment;
import com.renronix.screens.home.RankingContainerFragment;
import com.renronix.screens.me.MeFragment;
import com.renronix.screens.notifications.NotificationsFragment;

public class MainPagerAdapter extends CommonPagerAdapter {

  public MainPagerAdapter(FragmentManager fm) {
    super(fm);
    setHideTitle(true);
    addFragment(new HomeFragment(), "Home");
    addFragment(new RankingContainerFragment(), "Ranking");
    addFragment(new NotificationsFragment(), "Notifications");
    addFragment(new MeFragment(), "Me");
  }
}
