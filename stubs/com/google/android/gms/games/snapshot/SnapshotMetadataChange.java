// Stand-in for Play Games' SnapshotMetadataChange: a commit's metadata edits (none here).
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    public static final class Builder {
        public SnapshotMetadataChange build() { return new SnapshotMetadataChange(); }
    }
}
