// Stand-in for Play Games' Achievement: one achievement's type, state and steps.
package com.google.android.gms.games.achievement;

public record Achievement(String getAchievementId, int getType, int getState, int getCurrentSteps) {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
}
