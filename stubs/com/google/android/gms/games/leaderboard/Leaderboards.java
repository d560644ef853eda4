// Stand-in for Play Games' Leaderboards: the one player's best score per leaderboard, in memory.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one score per leaderboard id in memory, always the larger one whatever the leaderboard's
 * sort order, and ignores the client, time span and collection; unlike Play Games, top scores hold
 * at most this one player's score, and each result is already complete when returned.
 */
public final class Leaderboards {
    public record LoadScoresResult(Status getStatus, LeaderboardScoreBuffer getScores) implements Result {}

    public record LoadPlayerScoreResult(Status getStatus, LeaderboardScore getScore) implements Result {}

    private static final Status OK = new Status(GamesStatusCodes.STATUS_OK);
    private final Map<String, Long> best = new HashMap<>();

    public synchronized void submitScore(GoogleApiClient client, String id, long score) {
        best.merge(id, score, Math::max);
    }

    public synchronized PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String id, int span, int collection, int maxResults) {
        LeaderboardScore score = best(id);
        List<LeaderboardScore> top = score == null || maxResults < 1 ? List.of() : List.of(score);
        return new PendingResult<>(new LoadScoresResult(OK, new LeaderboardScoreBuffer(top)));
    }

    public synchronized PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String id, int span, int collection) {
        return new PendingResult<>(new LoadPlayerScoreResult(OK, best(id)));
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String id) {
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard_id", id);
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_ALL_LEADERBOARDS");
    }

    private LeaderboardScore best(String id) {
        Long score = best.get(id);
        return score == null ? null : new LeaderboardScore(score);
    }
}
