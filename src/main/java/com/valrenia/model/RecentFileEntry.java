/*
 * Carries one recently used file's path, display name, modification time and byte size.
 */
package com.valrenia.model;

import java.nio.file.Path;
import java.time.Instant;

public record RecentFileEntry(Path path, String name, Instant lastEdited, long sizeBytes) {}
