/*
 * Reads one country's ranking and level statistics out of a JSON object keyed by country code. If
 * that key is missing, every field keeps its default: level 1, 100 points for the next level, and
 * 0 for the rest.
 */
package com.renronix.models;

import org.json.JSONObject;

public class Point {

    private String countryCode;

    private int rankThisMonth = 0;
    private int pointsThisMonth = 0;
    private int rankAllTime = 0;
    private int pointsAllTime = 0;
    private int level = 1;
    private int pointsCurrentLevel = 0;
    /**
     * The defaults here repeat the optInt fallbacks below, so a missing country and a missing key
     * give the same values.
     */
    private int pointsNextLevel = 100;
    private int levelUpProgress = 0;

    public Point(JSONObject data, String countryCode) {

        this.countryCode = countryCode;

        // For example, data {"SG":{"level":3}} with code "SG" gives level 3, with pointsNextLevel
        // still 100 and both ranks still 0.
        JSONObject country = data.optJSONObject(countryCode);

        if (country != null) {

            rankThisMonth = country.optInt("rank_thismonth", 0);
            pointsThisMonth = country.optInt("points_thismonth", 0);
            rankAllTime = country.optInt("rank_alltime", 0);
            pointsAllTime = country.optInt("points_alltime", 0);
            level = country.optInt("level", 1);
            pointsCurrentLevel = country.optInt("points_current_level", 0);
            pointsNextLevel = country.optInt("points_next_level", 100);
            levelUpProgress = country.optInt("level_up_progress", 0);
        }
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getPointsAllTime() {
        return pointsAllTime;
    }

    public int getLevel() {
        return level;
    }

    public int getLevelUpProgress() {
        return levelUpProgress;
    }

    public int getRankAllTime() {
        return rankAllTime;
    }

    public int getRankThisMonth() {
        return rankThisMonth;
    }

    public int getPointsThisMonth() {
        return pointsThisMonth;
    }

    public int getPointsCurrentLevel() {
        return pointsCurrentLevel;
    }

    public int getPointsNextLevel() {
        return pointsNextLevel;
    }
}
