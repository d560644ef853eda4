// Stand-in for Play Games' Snapshots: the one player's saved games, bytes by name, in memory. Like the
// service, it refuses a client that is not connected.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Play Games, it never reports a conflict. Commits ignore the metadata change and stamp the
 * current time. Discarding only checks the connection. Resolving a conflict just commits the given
 * snapshot and reopens it by name.
 */
public final class Snapshots {
    public record OpenSnapshotResult(Status getStatus, Snapshot getSnapshot) implements Result {
        public Snapshot getConflictingSnapshot() { return null; }

        public String getConflictId() { return null; }
    }

    public record CommitSnapshotResult(Status getStatus) implements Result {}

    private record Saved(byte[] bytes, long time) {}

    private static final Status OK = new Status(GamesStatusCodes.STATUS_OK);
    private final Map<String, Saved> saved = new HashMap<>();

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean create) {
        checkConnected(client);
        Saved s = saved.get(name);
        if (s == null && !create) {
            return new PendingResult<>(new OpenSnapshotResult(new Status(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND), null));
        }
        Snapshot snapshot = s == null ? new Snapshot(name, new byte[0], 0) : new Snapshot(name, s.bytes().clone(), s.time());
        return new PendingResult<>(new OpenSnapshotResult(OK, snapshot));
    }

    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        checkConnected(client);
        saved.put(snapshot.name, new Saved(snapshot.getSnapshotContents().bytes.clone(), System.currentTimeMillis()));
        return new PendingResult<>(new CommitSnapshotResult(OK));
    }

    public synchronized void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        checkConnected(client);
    }

    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        commitAndClose(client, snapshot, null);
        return open(client, snapshot.name, false);
    }
}
