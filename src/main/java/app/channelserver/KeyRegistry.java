/*
 * Tracks the selection key of each connection, together with a set of keys that
 * ChannelServerWorker drains and dispatches on every pass. unregister drops a connection's entry
 * and takes its key out of that set as well. KeySet passes reads and removals to a concurrent set
 * but refuses add, addAll and retainAll, so keys can only enter through its keys field.
 */
package app.channelserver;

import java.nio.channels.SelectionKey;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class KeyRegistry {
    public final Map<ServerConnection, SelectionKey> keyByConnection = new ConcurrentHashMap<>();
    public final KeySet keySet = new KeySet();

    /**
     * Returns true only if the connection had a key; removing that key from keySet keeps the
     * worker from dispatching it later.
     */
    public boolean unregister(ServerConnection connection) {
        SelectionKey key = keyByConnection.remove(connection);
        if (key != null) {
            keySet.keys.remove(key);
        }
        return key != null;
    }

    public static class KeySet implements Set<SelectionKey> {
        /**
         * Backed by ConcurrentHashMap, so the worker can remove keys through the iterator while
         * other threads change the set.
         */
        public Set<SelectionKey> keys;

        {
            keys = Collections.newSetFromMap(new ConcurrentHashMap<>());
        }

        /**
         * Throws, so this interface cannot add keys; additions go through keys directly.
         */
        @Override
        public boolean add(SelectionKey selectionKey) {
            throw new UnsupportedOperationException("add not allowed");
        }

        @Override
        public boolean addAll(Collection<? extends SelectionKey> c) {
            throw new UnsupportedOperationException("addAll not allowed");
        }

        @Override
        public void clear() {
            keys.clear();
        }

        @Override
        public boolean contains(Object o) {
            return keys.contains(o);
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            return keys.containsAll(c);
        }

        @Override
        public boolean isEmpty() {
            return keys.isEmpty();
        }

        @Override
        public Iterator<SelectionKey> iterator() {
            return keys.iterator();
        }

        @Override
        public boolean remove(Object o) {
            return keys.remove(o);
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            return keys.removeAll(c);
        }

        /**
         * Throws, while remove and removeAll pass through to keys.
         */
        @Override
        public boolean retainAll(Collection<?> c) {
            throw new UnsupportedOperationException("retainAll not allowed");
        }

        @Override
        public int size() {
            return keys.size();
        }

        @Override
        public Object[] toArray() {
            return keys.toArray();
        }

        @Override
        public <T> T[] toArray(T[] a) {
            return keys.toArray(a);
        }
    }
}
