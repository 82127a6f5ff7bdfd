package io.lorlato.eclipse.review;

import io.lorlato.api.ReviewResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Holds the latest {@link ReviewResult} per project plus staleness state.
 *
 * <p>Each result records an engine generation and can be marked stale.
 * Listeners are told on every put and staleness change.</p>
 */
public final class ResultStore {

    /** One project's result. */
    public static final class Entry {
        public final String project;
        public final ReviewResult result;
        public final long engineGeneration;
        /**
         * Volatile so that a flag set by markAllStale is visible to other threads reading the
         * entry.
         */
        public volatile boolean stale;
        /**
         * Stores the caller's list as given.
         */
        public final List<String> staleFiles;

        Entry(String project, ReviewResult result, long engineGeneration,
              List<String> staleFiles) {
            this.project = project;
            this.result = result;
            this.engineGeneration = engineGeneration;
            this.staleFiles = staleFiles;
        }
    }

    private final Map<String, Entry> byProject = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lets listeners be added or removed while a notification is iterating.
     */
    private final List<Consumer<Entry>> listeners = new CopyOnWriteArrayList<>();

    public void put(String project, ReviewResult result, long engineGeneration,
                    List<String> staleFiles) {
        Entry e = new Entry(project, result, engineGeneration, staleFiles);
        // Replaces any earlier entry. The new entry starts non-stale with the new generation.
        byProject.put(project, e);
        // Listeners run on the caller's thread after the map is updated.
        listeners.forEach(l -> l.accept(e));
    }

    public Entry get(String project) {
        return byProject.get(project);
    }

    public Map<String, Entry> all() {
        // An immutable snapshot of the map. The entries are shared, so their stale flags can still
        // change.
        return Map.copyOf(byProject);
    }

    /** Marks all results stale and notifies. */
    public void markAllStale() {
        for (Entry e : byProject.values()) {
            e.stale = true;
            // One notification per entry, even if it was already stale.
            listeners.forEach(l -> l.accept(e));
        }
    }

    /** Marks one project's result stale, if there is one, and notifies. */
    public void markStale(String project) {
        Entry e = byProject.get(project);
        if (e != null) {
            e.stale = true;
            listeners.forEach(l -> l.accept(e));
        }
    }

    public void remove(String project) {
        // Removal notifies no listeners.
        byProject.remove(project);
    }

    public void addListener(Consumer<Entry> l) {
        listeners.add(l);
    }

    public void removeListener(Consumer<Entry> l) {
        listeners.remove(l);
    }
}
