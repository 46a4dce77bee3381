/*
 * Parses a points-change result, and building it has side effects. It stores the country code,
 * total and level in UserSettings, adds points_changed to the stored gained total, and posts
 * PointsEarned on the default EventBus.
 */
package com.renronix.models;

import com.renronix.events.SubmissionEvents;
import com.renronix.utils.UserSettings;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UserPoint {

    private int pointsGained;
    private boolean isLevelUp;

    public UserPoint(JSONObject jsonObject) {

        String pointCountryCode = jsonObject.optString("country_code", "");
        int totalPoints = jsonObject.optInt("total_points", 0);
        pointsGained = jsonObject.optInt("points_changed", 0);
        int currentLevel = jsonObject.optInt("current_level", 1);
        isLevelUp = jsonObject.optBoolean("level_up", false);

        UserSettings.setPointsCountryCode(pointCountryCode);
        // The stored gained value must parse as an integer. For example, a stored "20" plus 5
        // gained is saved as "25".
        UserSettings.setPointsGained(String.valueOf(Integer.valueOf(UserSettings.getPointsGained()) + pointsGained));
        UserSettings.setPointsTotal(String.valueOf(totalPoints));
        UserSettings.setPointsCurrentLevel(String.valueOf(currentLevel));

        EventBus.getDefault().post(new SubmissionEvents.PointsEarned());
    }

    public boolean isLevelUp() {
        return isLevelUp;
    }

    public int getPointsGained() {
        return pointsGained;
    }
}
