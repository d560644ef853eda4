// Stand-in for Play Games' Snapshot: an open saved game, its contents a copy of the saved bytes.
package com.google.android.gms.games.snapshot;

public final class Snapshot {
    final String name;
    private final SnapshotContents contents;
    private final SnapshotMetadata metadata;

    Snapshot(String name, byte[] bytes, long lastModified) {
        this.name = name;
        contents = new SnapshotContents(bytes);
        metadata = new SnapshotMetadata(lastModified);
    }

    public SnapshotContents getSnapshotContents() { return contents; }

    public SnapshotMetadata getMetadata() { return metadata; }
}
