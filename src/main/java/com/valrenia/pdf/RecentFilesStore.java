/*
 * Keeps up to 12 recently used file paths in Java user preferences under the keys recent.0 to
 * recent.11, newest first. touch inserts a path at slot 0, or moves it there, and rewrites every
 * slot. load reads the slots back, skipping blank ones and paths that are no longer regular files.
 */
package com.valrenia.pdf;

import com.valrenia.model.RecentFileEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

public final class RecentFilesStore {

    private static final String KEY_PREFIX = "recent.";
    private static final int MAX = 12;

    /**
     * The node is tied to this class's package in the current user's preferences tree.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(RecentFilesStore.class);

    public List<RecentFileEntry> load() {
        List<RecentFileEntry> out = new ArrayList<>();
        for (int i = 0; i < MAX; i++) {
            String p = prefs.get(KEY_PREFIX + i, "");
            if (p.isBlank()) {
                continue;
            }
            Path path = Path.of(p);
            if (!Files.isRegularFile(path)) {
                continue;
            }
            // A file whose size or modification time cannot be read is skipped without an entry.
            try {
                long size = Files.size(path);
                Instant edited = Files.getLastModifiedTime(path).toInstant();
                out.add(new RecentFileEntry(
                        path,
                        path.getFileName().toString(),
                        edited,
                        size));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    public void touch(Path path) {
        List<String> paths = new ArrayList<>();
        // The path is stored absolute but not normalised, and an earlier entry is dropped only
        // when its string matches exactly.
        paths.add(path.toAbsolutePath().toString());
        for (int i = 0; i < MAX; i++) {
            String existing = prefs.get(KEY_PREFIX + i, "");
            if (existing.isBlank() || existing.equals(paths.get(0))) {
                continue;
            }
            paths.add(existing);
        }
        // Writing all 12 slots blanks those past the list's end; when the list holds 13 entries,
        // the oldest is dropped.
        for (int i = 0; i < MAX; i++) {
            prefs.put(KEY_PREFIX + i, i < paths.size() ? paths.get(i) : "");
        }
    }
}
