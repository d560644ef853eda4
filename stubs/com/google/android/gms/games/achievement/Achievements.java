// Stand-in for Play Games' Achievements: the one player's achievements, in memory.
package com.google.android.gms.games.achievement;

import static com.google.android.gms.games.achievement.Achievement.*;

import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Achievements {
    public record UpdateAchievementResult(Status getStatus) implements Result {}

    public record LoadAchievementsResult(Status getStatus, AchievementBuffer getAchievements) implements Result {}

    private static final Status OK = new Status(GamesStatusCodes.STATUS_OK);
    private final Map<String, Achievement> store = new LinkedHashMap<>();

    // The first call that touches an achievement sets its type; steps never go down.
    public synchronized PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int steps) {
        Achievement a = store.get(id);
        if (a == null) {
            // An unknown id becomes an incremental achievement here, whereas Play Games answers
            // ids not configured for the game with an error.
            store.put(id, new Achievement(id, TYPE_INCREMENTAL, STATE_REVEALED, Math.max(steps, 0)));
        } else if (a.getType() != TYPE_INCREMENTAL) {
            return update(GamesStatusCodes.STATUS_ACHIEVEMENT_NOT_INCREMENTAL);
        } else if (steps > a.getCurrentSteps()) {
            // Steps have no total here, so reaching any count never unlocks the achievement,
            // unlike Play Games.
            store.put(id, new Achievement(id, TYPE_INCREMENTAL, a.getState(), steps));
        }
        return update(GamesStatusCodes.STATUS_OK);
    }

    public synchronized PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
        Achievement a = store.get(id);
        store.put(id, a == null ? new Achievement(id, TYPE_STANDARD, STATE_UNLOCKED, 0)
                : new Achievement(id, a.getType(), STATE_UNLOCKED, a.getCurrentSteps()));
        return update(GamesStatusCodes.STATUS_OK);
    }

    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        return new PendingResult<>(new LoadAchievementsResult(OK, new AchievementBuffer(List.copyOf(store.values()))));
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }

    private static PendingResult<UpdateAchievementResult> update(int code) {
        return new PendingResult<>(new UpdateAchievementResult(new Status(code)));
    }
}
