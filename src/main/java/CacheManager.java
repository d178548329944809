/**
 * The game's sound cache. clear() runs wherever sound must stop and its memory be freed: sound
 * turned off, canvas hidden, leaving for the service screen or the credits, before a collection.
 * The sounds of this build are tones, which keep nothing, so there is nothing to drop.
 */
final class CacheManager {

    static void clear() {
    }
}
