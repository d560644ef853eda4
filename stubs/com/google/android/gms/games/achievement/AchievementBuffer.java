// Stand-in for Play Games' AchievementBuffer: the achievements a load answers.
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

public final class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> items;

    AchievementBuffer(List<Achievement> items) { this.items = items; }

    public int getCount() { return items.size(); }

    @Override
    public Iterator<Achievement> iterator() { return items.iterator(); }

    public void release() {}
}
