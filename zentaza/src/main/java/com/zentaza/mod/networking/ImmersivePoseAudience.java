package com.zentaza.mod.networking;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Tracks, per recipient, what has been told about one poser, and works out who has to be told
 * something when the set of players who can see the poser changes.
 *
 * <p>The type parameters keep it free of Minecraft types, so it can be tested without a server.</p>
 */
public final class ImmersivePoseAudience<K, T> {
    /** What each recipient has already been told about this poser. */
    private final Map<K, T> told = new LinkedHashMap<>();

    /**
     * Who to tell, given who can see this poser <b>right now</b>.
     *
     * @param seeing the current viewers, with what each should be told
     * @return in {@code joined}, what to send to viewers who have not yet been sent that value, in the
     *         order of {@code seeing}; in {@code left}, what was told to those who stopped seeing
     */
    public Update<T> follow(Map<K, T> seeing) {
        List<T> left = new ArrayList<>();
        // First drops viewers who no longer see the poser, so each of them appears once in left.
        told.entrySet().removeIf(recipient -> {
            if (seeing.containsKey(recipient.getKey())) return false;
            left.add(recipient.getValue());
            return true;
        });
        List<T> joined = new ArrayList<>();
        for (Map.Entry<K, T> recipient : seeing.entrySet()) {
            // A viewer seen for the first time has a null previous value, so it is always in
            // joined. A viewer already told the same value is not.
            T previous = told.put(recipient.getKey(), recipient.getValue());
            // Values must be non-null, since equals is called on the new value.
            if (!recipient.getValue().equals(previous)) joined.add(recipient.getValue());
        }
        return new Update<>(joined, left);
    }

    /**
     * What to tell when the message itself changed: every current viewer gets it, and whoever was
     * told before but no longer sees the poser is reported as left.
     */
    public Update<T> change(Map<K, T> seeing) {
        List<T> left = new ArrayList<>();
        for (Map.Entry<K, T> recipient : told.entrySet()) {
            if (!seeing.containsKey(recipient.getKey())) left.add(recipient.getValue());
        }
        // The ledger is replaced as a whole, so it holds exactly the current viewers afterwards.
        told.clear();
        told.putAll(seeing);
        return new Update<>(new ArrayList<>(seeing.values()), left);
    }

    /** Everyone who has been told anything, to be told this player has stopped; clears the ledger. */
    public List<T> end() {
        List<T> recipients = new ArrayList<>(told.values());
        told.clear();
        return recipients;
    }

    /** Forgets a recipient if what they were told matches {@code leaving}. */
    public void forget(K recipient, Predicate<? super T> leaving) {
        T previous = told.get(recipient);
        // A recipient never told anything, or told something the predicate rejects, stays in the
        // ledger.
        if (previous == null || !leaving.test(previous)) return;
        told.remove(recipient);
    }

    public int size() {
        return told.size();
    }

    /** What comes out of one reckoning: what to send, and what to withdraw. */
    public record Update<T>(List<T> joined, List<T> left) {
        public boolean isEmpty() {
            return joined.isEmpty() && left.isEmpty();
        }
    }
}
