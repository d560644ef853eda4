// Stand-in for Play Games' LeaderboardScore: one score on a leaderboard.
package com.google.android.gms.games.leaderboard;

public record LeaderboardScore(long getRawScore) {
}
