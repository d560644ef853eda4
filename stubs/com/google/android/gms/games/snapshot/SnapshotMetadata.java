// Stand-in for Play Games' SnapshotMetadata: when a saved game was last committed.
package com.google.android.gms.games.snapshot;

public record SnapshotMetadata(long getLastModifiedTimestamp) {
}
