/*
 * Abstract base for typed entity stores running as a named local object server: subclasses supply
 * the storage operations, and this class tells registered listeners about creates, deletes and
 * updates. Each fire method wraps the object in one task and submits it to a private single-thread
 * executor, so notifications run one at a time, in submission order and off the caller's thread.
 * Registered listeners are the only shared state between callers and that background thread.
 */
package com.velledex.common.objectstore;

import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.NotFoundException;

import app.entity.Entity;
import app.entity.EntityListener;
import app.entity.EntityRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.neodatis.odb.core.query.IQuery;

public abstract class BaseObjectManager<T extends Entity> extends AbstractLocalObjectServer
    implements EntityRepository<T> {

    private static final long serialVersionUID = 2984137849521692651L;

    /**
     * Listeners are notified in registration order; the same listener added twice is called twice
     * per event.
     */
    private final List<EntityListener<T>> listeners = new ArrayList<EntityListener<T>>();

    public final ODBManager _odbMgr;

    public final Class<? extends Entity> _objType;

    /**
     * The one worker thread keeps events for this manager strictly ordered: a delete fired after a
     * create is never seen before it.
     */
    private final ExecutorService _executor;

    public BaseObjectManager(final Class<T> objType, final String myName, final ODBManager manager) {
        super(myName);

        _odbMgr = manager;
        _objType = objType;

        // The thread takes the concrete subclass's simple name, for example LocalAccountManager,
        // so each store's event thread can be told apart.
        final String threadName = this.getClass().getSimpleName();

        // Daemon and minimum priority: the thread never keeps the JVM alive, so events still
        // queued at exit may never be delivered.
        _executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                final Thread t = new Thread(r);
                t.setName(threadName);
                t.setPriority(Thread.MIN_PRIORITY);
                t.setDaemon(true);
                return t;
            }

        });

        LOGGER.warn(new StringBuilder("New object manager: ")
                           .append(myName).toString());
    }

    /**
     * The list is read when a queued task runs, not when it is submitted, so a listener added now
     * also sees events already queued but not yet run.
     */
    public void addObjectManagerListener(final EntityListener<T> entityListener) {
        listeners.add(entityListener);
    }

    /**
     * Returns before any listener runs; an exception from a listener is logged and never reaches
     * the caller.
     */
    public void fireCreateEvent(final T object) {
        _executor.submit(new Runnable() {
            @Override
            public void run() {
                // Each listener gets its own try block, so one listener throwing a
                // RuntimeException is logged and the remaining listeners are still called.
                for(final EntityListener<T> listener : listeners) {
                    try {
                        listener.onAdded(object);
                    } catch (final RuntimeException e) {
                        LOGGER.warn("Listener failed on add event", e);
                    }
                }
            }
        });
    }

    /**
     * Same queueing as fireCreateEvent, but listeners get onRemoved; the call returns before any
     * listener runs.
     */
    public void fireDeleteEvent(final T object) {
        _executor.submit(new Runnable() {
            @Override
            public void run() {
                for(final EntityListener<T> listener : listeners) {
                    try {
                        listener.onRemoved(object);
                    } catch (final RuntimeException e) {
                        LOGGER.warn("Listener failed on remove event", e);
                    }
                }
            }
        });
    }

    /**
     * Same queueing as fireCreateEvent, but listeners get onChanged; the call returns before any
     * listener runs.
     */
    public void fireUpdateEvent(final T object) {
        _executor.submit(new Runnable() {
            @Override
            public void run() {
                for(final EntityListener<T> listener : listeners) {
                    try {
                        listener.onChanged(object);
                    } catch (final RuntimeException e) {
                        LOGGER.warn("Listener failed on change event", e);
                    }
                }
            }
        });
    }

    @Override
    public abstract void createObject(T object) throws ObjectManagerException,
        AlreadyExistsException;

    /**
     * Subclasses turn a matcher into a NeoDatis query for the store to run.
     */
    public abstract IQuery createQuery(ObjectManagerMatcher<T> myExampleMatcher);

    @Override
    public abstract void deleteObject(T object) throws ObjectManagerException,
        NotFoundException;

    @Override
    public abstract T[] getAll() throws ObjectManagerException;

    /**
     * Returns every stored object the matcher accepts; subclasses decide what a null matcher
     * means.
     */
    public abstract T[] getAll(ObjectManagerMatcher<T> myExampleMatcher)
        throws ObjectManagerException;

    public abstract T getFirst() throws ObjectManagerException, NotFoundException;

    public abstract T getFirst(ObjectManagerMatcher<T> myExampleMatcher)
        throws ObjectManagerException, NotFoundException;

    @Override
    public abstract void updateObject(T newProfile) throws ObjectManagerException,
        NotFoundException;
}
