package com.renronix.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.renronix.R;
import com.renronix.utils.UserSettings;

/**
 * Bottom tab bar of the main screen: Home, Ranking, "+" (opens the add menu, no page of its own),
 * Notifications and Me. Tabs are found by their title, and Notifications and Me can show a red
 * badge dot.
 */
public class MainTabLayout extends TabLayout {

    private static final String[] TAB_TITLES = {"Home", "Ranking", "+", "Notifications", "Me"};

    public MainTabLayout(Context context) {
        super(context);
    }

    public MainTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds the five tabs, in the order MainActivity's tab positions rely on. The first tab added,
     * Home, starts selected.
     */
    public void createTabs() {
        ColorStateList titleColors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{ContextCompat.getColor(getContext(), R.color.primary), Color.GRAY});

        for (String title : TAB_TITLES) {
            View tabView = LayoutInflater.from(getContext()).inflate(R.layout.view_main_tab, this, false);

            TextView titleView = tabView.findViewById(R.id.text_main_tab_title);
            titleView.setText(title);
            titleView.setTextColor(titleColors);
            if (title.equals("+")) {
                titleView.setTextSize(24);
            }

            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.RED);
            tabView.findViewById(R.id.view_main_tab_badge).setBackground(dot);

            addTab(newTab().setText(title).setCustomView(tabView));
        }
    }

    /**
     * Selecting the tab that is already selected reports it as reselected.
     */
    public void setSelectedTabPosition(int position) {
        Tab tab = getTabAt(position);
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * tabName is a tab title, "Notifications" or "Me". An unknown name does nothing.
     */
    public void showNotifyBadge(String tabName) {
        setBadgeVisibility(tabName, View.VISIBLE);
    }

    public void hideNotifyBadge(String tabName) {
        setBadgeVisibility(tabName, View.GONE);
    }

    /**
     * Marks the notifications of one push type ("pn_type_activity" or "pn_type_news") as seen.
     * Both types share the Notifications badge, so it is hidden only once neither has unseen
     * notifications left.
     */
    public void hideNotificationBadge(String pnType) {
        UserSettings.setUnseenPNCount(pnType, 0);

        if (UserSettings.getUnseenPNCount("pn_type_activity") == 0
                && UserSettings.getUnseenPNCount("pn_type_news") == 0) {
            hideNotifyBadge("Notifications");
        }
    }

    private void setBadgeVisibility(String tabName, int visibility) {
        for (int i = 0; i < getTabCount(); i++) {
            Tab tab = getTabAt(i);
            if (tabName.equals(String.valueOf(tab.getText()))) {
                tab.getCustomView().findViewById(R.id.view_main_tab_badge).setVisibility(visibility);
            }
        }
    }
}
