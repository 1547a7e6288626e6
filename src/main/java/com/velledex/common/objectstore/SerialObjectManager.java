/*
 * Funnels every create, update, delete and query for one entity type through a single worker
 * thread per ODB file, so calls on that file run one at a time. Each public operation wraps its
 * arguments in an OdbRequest and hands it to queueWork, which queues it and blocks until the
 * worker thread sets _isDone. The worker removes requests in FIFO order, runs them against one ODB
 * handle, and stores the results or errors back on the request. Managers that share a file name
 * share one OdbWorker through a static map. start must run before any operation, because queueWork
 * rejects requests until the worker thread is accepting.
 */
package com.velledex.common.objectstore;

import static com.velledex.common.objectstore.AbstractLocalObjectServer.LOGGER;

import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.objectstore.ODBManager.OdbError;
import com.velledex.common.objectstore.SerialObjectManager.OdbRequest.RequestType;
import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.NotFoundException;

import app.entity.Entity;
import app.preferences.Assertions;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.neodatis.odb.ODB;
import org.neodatis.odb.ODBRuntimeException;
import org.neodatis.odb.OID;
import org.neodatis.odb.Objects;
import org.neodatis.odb.core.query.IQuery;

/**
 * Serialized object manager backed by an ODB file db that runs operations one at a time, on one thread.
 */
public abstract class SerialObjectManager<T extends Entity> extends BaseObjectManager<T>
{
    /**
     * One shared token is attached to every entity that query or create handles; delete and update
     * later cast the entity's token to ODBObject and call it.
     */
    private static final ODBObject ENTITY_TOKEN = new ODBObject();

    /**
     * Shared with every other manager whose ODBManager reports the same file name.
     */
    private final transient OdbWorker _worker;

    /**
     * Keyed by ODB file name and guarded by the static synchronized getWorker; entries are added
     * but never removed here.
     */
    private static Map<String, OdbWorker> g_workers = new HashMap<String, OdbWorker>();

    public SerialObjectManager(Class<T> objType, String mgrName, ODBManager odbMgr)
    {
        super(objType, mgrName, odbMgr);
        // Obtains the worker but does not start its thread; start must be called first.
        _worker = getWorker(odbMgr);
    }

    /**
     * Returns the existing worker for the file, or creates and registers one, so two managers
     * opened on the same file name get the same OdbWorker and queue.
     */
    private static synchronized OdbWorker getWorker(ODBManager odbMgr)
    {
        String odbName = odbMgr.getFileName();
        OdbWorker worker = g_workers.get(odbName);
        if (worker == null)
        {
            worker = new OdbWorker(odbMgr);
            g_workers.put(odbName, worker);
        }
        return worker;
    }

    @Override
    public void createObject(T object) throws ObjectManagerException, AlreadyExistsException
    {
        OdbRequest req = new OdbRequest(RequestType.CREATE, _objType, object);
        try
        {
            _worker.queueWork(req);
            // The listener event fires only after the worker has stored the object without error;
            // any thrown exception skips it.
            fireCreateEvent(object);
        }
        catch (InterruptedException ex)
        {
            throw new IllegalStateException("Unexpectedly interrupted", ex);
        }
    }

    @Override
    public void deleteObject(T object) throws ObjectManagerException, NotFoundException
    {
        OdbRequest req = new OdbRequest(RequestType.DELETE, _objType, object);
        try
        {
            _worker.queueWork(req);
            fireDeleteEvent(object);
        }
        catch (InterruptedException ex)
        {
            throw new IllegalStateException("Unexpectedly interrupted", ex);
        }
        catch (IllegalStateException ex)
        {
            // queueWork passes on only ObjectManagerException and AlreadyExistsException directly
            // and wraps other recorded errors in IllegalStateException, so a NotFoundException
            // recorded by the worker is unwrapped here into the declared exception.
            if (req._error instanceof NotFoundException)
            {
                throw (NotFoundException) req._error;
            }
            throw ex;
        }
        catch (AlreadyExistsException ex)
        {
            // NA
        }
    }

    @Override
    public T[] getAll() throws ObjectManagerException
    {
        // A null matcher makes getAll query every stored object of _objType.
        return this.getAll((ObjectManagerMatcher<T>) null);
    }

    @Override
    public T getFirst() throws ObjectManagerException, NotFoundException
    {
        return this.getFirst((ObjectManagerMatcher<T>) null);
    }

    @Override
    public void start()
    {
        // The worker thread must be accepting before super.start, so that anything super.start
        // triggers can already queue requests.
        _worker.startWorker(getMyName());
        super.start();
    }

    @Override
    public synchronized void stop()
    {
        super.stop();
        // Stops the worker only after super.stop; the thread ends only when this is the last
        // registered client name.
        _worker.stopWorker(getMyName());
    }

    @Override
    public void updateObject(T object) throws ObjectManagerException, NotFoundException
    {
        OdbRequest req = new OdbRequest(RequestType.UPDATE, _objType, object);
        try
        {
            _worker.queueWork(req);
            fireUpdateEvent(object);
        }
        catch (InterruptedException ex)
        {
            throw new IllegalStateException("Unexpectedly interrupted", ex);
        }
        catch (IllegalStateException ex)
        {
            // Same unwrapping as in deleteObject: a missing object reaches here as an
            // IllegalStateException and leaves as NotFoundException.
            if (req._error instanceof NotFoundException)
            {
                throw (NotFoundException) req._error;
            }
            throw ex;
        }
        catch (AlreadyExistsException ex)
        {
            // NA
        }
    }

    @Override
    public T[] getAll(ObjectManagerMatcher<T> match) throws ObjectManagerException
    {
        // With a matcher the worker runs the built query; with null it fetches every object of
        // _objType.
        IQuery query = (match != null) ? createQuery(match) : null;
        OdbRequest req = new OdbRequest(RequestType.QUERY, _objType, query);
        try
        {
            _worker.queueWork(req);
        }
        catch (InterruptedException ex)
        {
            throw new IllegalStateException("Unexpectedly interrupted", ex);
        }
        catch (AlreadyExistsException ex)
        {
            // NA
        }
        // The cast holds because the worker's query builds the array with
        // Array.newInstance(objType, n), so its runtime type is objType[] and not Entity[].
        return (T[]) req._outObjects;
    }

    @Override
    public T getFirst(ObjectManagerMatcher<T> match) throws ObjectManagerException, NotFoundException
    {
        T[] all = getAll(match);
        // An empty result is reported as NotFoundException rather than null.
        if (all.length == 0)
        {
            throw new NotFoundException("No objects found for matcher: " + match);
        }
        if (all.length > 1)
        {
            // For three matches this logs all three at debug level and still returns element 0, so
            // which of several matches comes back depends on the order the ODB returned them.
            LOGGER.debug(new StringBuilder("Ambiguous results: ").append(Arrays.toString(all)).toString());
        }
        return all[0];
    }

    /**
     * Carries one operation from the calling thread to the worker and the outcome back; the caller
     * reads _outObjects and _error only after _isDone is set under the request's monitor.
     */
    public static final class OdbRequest
    {
        public enum RequestType
        {
            QUERY, CREATE, UPDATE, DELETE, TERMINATE
        }
        /**
         * TERMINATE is queued only by stopWorker and makes the worker loop exit.
         */
        private final RequestType _reqType;
        private final Class<? extends Entity> _objType;
        private final Entity _object;
        private final IQuery _query;
        /**
         * Set to true by the worker, under the request's monitor, in every case that reaches the
         * loop's finally block or the final drain; queueWork waits on this flag.
         */
        private boolean _isDone = false;
        private Entity[] _outObjects = null;
        private Throwable _error = null;

        /**
         * Used for CREATE, UPDATE and DELETE, which carry an entity and no query.
         */
        private OdbRequest(RequestType reqType, Class<? extends Entity> objType, Entity object)
        {
            _reqType = reqType;
            _objType = objType;
            _object = object;
            _query = null;
        }

        /**
         * Used for QUERY and TERMINATE; a null query means every object of objType.
         */
        private OdbRequest(RequestType reqType, Class<? extends Entity> objType, IQuery qry)
        {
            _reqType = reqType;
            _objType = objType;
            _object = null;
            _query = qry;
        }
    }

    /**
     * Owns the single thread that touches the ODB handle; callers hand it requests through
     * _requests, whose monitor also guards the wait for new work.
     */
    public static final class OdbWorker implements Runnable
    {
        private LinkedList<OdbRequest> _requests = new LinkedList<OdbRequest>();
        private final ODBManager _odbMgr;
        /**
         * True only from the start of run until its finally block; queueWork refuses work while it
         * is false.
         */
        private boolean _isAccepting = false;
        /**
         * Set by startWorker before the thread starts and cleared by run on exit, so a second
         * startWorker does not start a second thread.
         */
        private boolean _isRunning = false;
        /**
         * Names of managers using this worker; duplicates collapse, and the thread is stopped only
         * when the set becomes empty.
         */
        private Set<String> _clients = new HashSet<String>();
        /**
         * Debug aid mapping an object id to the stack trace of the last caller whose request for
         * that object completed.
         */
        private Map<Long, Exception> _lastCallers = new HashMap<Long, Exception>();

        public OdbWorker(ODBManager odbMgr)
        {
            _odbMgr = odbMgr;
        }

        private Entity[] query(ODB odb, Class<? extends Entity> objType, IQuery qry)
        {
            // Every returned entity gets the shared token and its current OID, so a later update
            // or delete can find it by OID.
            Objects<? extends Entity> list = (qry == null) ? odb.getObjects(objType) : odb.getObjects(qry);
            for (Entity entity : list)
            {
                OID objId = odb.getObjectId(entity);
                if (objId == null)
                {
                    LOGGER.error("No OID for object: " + entity);
                }
                entity.setEntityToken(ENTITY_TOKEN);

                if (entity.getOid() != null) // Update cached
                {
                    // A cached OID that differs from the one the ODB reports is replaced, so later
                    // lookups by OID use the ODB's current id.
                    if (!entity.getOid().equals(objId))
                    {
                        entity.setOid(objId); // Update stale cache
                    }
                }
                else
                {
                    entity.setOid(objId);
                }
            }
            LOGGER.trace(new StringBuilder("ODB query: ").append(list.size() > 0 ? list.getFirst() : "null").toString());
            // Sizing the typed array to list.size() lets toArray fill it in place; for 3 hits and
            // objType Foo the result is a Foo[3].
            return list.toArray((Entity[]) Array.newInstance(objType, list.size()));
        }

        public void create(ODB odb, Entity entity) throws AlreadyExistsException
        {
            LOGGER.debug("ODB create: " + entity);
            // Debug-only probe: looking up an entity the ODB has not stored is expected to fail
            // with NOT_FOUND, which is swallowed; any other ODB error is rethrown before the
            // store.
            if (Assertions.DEBUG) {
                try {
                    odb.getObjectId(entity);
                } catch (ODBRuntimeException ignore) {
                    if (!OdbError.NOT_FOUND.isMatch(ignore)) {
                        throw ignore;
                    }
                }
            }

            try
            {
                OID oid = odb.store(entity);
                // The OID and token are set before the token's store call, so that call and later
                // updates and deletes see a stored entity with its id.
                entity.setOid(oid);
                entity.setEntityToken(ENTITY_TOKEN);
                ENTITY_TOKEN.store(odb, entity);
            }
            catch (ODBRuntimeException ex)
            {
                // A duplicate-key failure becomes AlreadyExistsException, which run records on the
                // request; other ODB errors go on to run's ODBRuntimeException handler.
                if (OdbError.DUPLICATE_KEY.isMatch(ex))
                {
                    throw new AlreadyExistsException("Object already exists: " + entity);
                }
                throw ex;
            }
        }

        public void delete(ODB odb, Entity entity) throws NotFoundException
        {
            LOGGER.debug(new StringBuilder("ODB delete: oid=").append(entity.getOid()).append(" obj=").append(entity).toString());
            // Existence is checked by the entity's cached OID, so an entity never read or created
            // through this worker, and so without an OID, is not located here.
            Object fromOdb = odb.getObjectFromId((OID) entity.getOid());
            if (fromOdb == null)
            {
                throw new NotFoundException("Object not found: " + entity);
            }
            ((ODBObject) entity.getEntityToken()).delete(odb, entity);
        }

        /**
         * Blocks the calling thread until the worker has processed req, then turns its recorded
         * error into an exception. The request's monitor is taken before queuing so the worker's
         * notify on completion cannot be missed between the add and the wait.
         */
        public void queueWork(OdbRequest req) throws InterruptedException, ObjectManagerException, AlreadyExistsException
        {
            Exception prevErr = null;
            synchronized (req)
            {
                synchronized (_requests)
                {
                    if (!_isAccepting)
                    {
                        // Raised when start has not been called or the worker has already exited;
                        // stopWorker relies on this exception type to treat a stopped worker as
                        // success.
                        throw new IllegalThreadStateException("Worker thread not running");
                    }
                    _requests.add(req);
                    _requests.notifyAll();
                }
                while (!req._isDone)
                {
                    // Looping on _isDone guards against spurious wake-ups; the wait ends when the
                    // worker or the exit drain marks the request done.
                    req.wait();
                }
            }
            if (Assertions.DEBUG && req._object != null) {
                // Captures the current caller's stack so a later racing update on the same object
                // can be traced back to it.
                prevErr = new Exception("last caller for " + req._object.toString());
            }
            if (req._error != null)
            {
                if (req._error instanceof ObjectManagerException)
                {
                    throw (ObjectManagerException) req._error;
                }
                else if (req._error instanceof AlreadyExistsException)
                {
                    throw (AlreadyExistsException) req._error;
                }
                else if (Assertions.DEBUG && req._error instanceof ConcurrentModificationException) {
                    LOGGER.error("Lost racing update", prevErr);
                    LOGGER.error("Previous racing update", _lastCallers.get(((OID) req._object.getOid()).getObjectId()));
                }
                else {
                    throw new IllegalStateException("Unexpected error", req._error);
                }
            }
            if (Assertions.DEBUG && req._object != null) {
                // Records this caller as the latest one for the object's id, overwriting any
                // earlier entry.
                _lastCallers.put(((OID) req._object.getOid()).getObjectId(), prevErr);
            }
        }

        @Override
        public void run()
        {
            // Announces readiness before fetching the handle; startWorker waits on this monitor
            // for _isAccepting.
            synchronized (this)
            {
                _isAccepting = true;
                this.notifyAll();
            }
            ODB odb = _odbMgr.getHandle();
            try
            {
                // The _requests monitor is held for the whole loop and released only inside wait,
                // so callers can enqueue only while the worker is idle and waiting.
                synchronized (_requests)
                {
                    for (;;)
                    {
                        try
                        {
                            while (_requests.size() == 0)
                            {
                                _requests.wait();
                            }
                        }
                        catch (InterruptedException stranded)
                        {
                            // An interrupt is logged and does not stop the worker; only TERMINATE
                            // or an exception ends the loop.
                            LOGGER.error("Interrupted, ignoring", stranded);
                        }
                        OdbRequest req = _requests.removeFirst();
                        try
                        {
                            switch (req._reqType)
                            {
                                case QUERY:
                                    req._outObjects = query(odb, req._objType, req._query);
                                    break;

                                case CREATE:
                                    create(odb, req._object);
                                    break;

                                case UPDATE:
                                    update(odb, req._object);
                                    break;

                                case DELETE:
                                    delete(odb, req._object);
                                    break;

                                case TERMINATE:
                                    // Thrown inside the try so the finally below still marks the
                                    // TERMINATE request done before the loop is left; the outer
                                    // handler logs it as a warning.
                                    throw new IllegalThreadStateException("Termination requested");

                                default:
                                    req._error = new UnsupportedOperationException("Unexpected request: " + req._reqType);
                                    break;
                            }
                        }
                        catch (ODBRuntimeException ex)
                        {
                            // Errors that need a restart also end the worker thread; all ODB errors
                            // are wrapped and returned through the request.
                            if (OdbError.isRestartNeeded(ex))
                            {
                                // The error is recorded for the caller first, and the
                                // IllegalStateException then ends the worker via the outer
                                // RuntimeException handler.
                                req._error = new ObjectManagerException("ODB error, restart needed: req=" + req._reqType
                                        + " type=" + req._objType + " obj=" + req._object + " detail=" + ex.getMessage());
                                throw new IllegalStateException(ex);
                            }
                            else
                            {
                                req._error = new ObjectManagerException("ODB error: req=" + req._reqType
                                        + " type=" + req._objType + " obj=" + req._object + " detail=" + ex.getMessage());
                            }
                        }
                        catch (ConcurrentModificationException ex) {
                            // Passed through unwrapped so queueWork can recognise it for debug
                            // race logging.
                            req._error = ex;
                        }
                        catch (AlreadyExistsException ex)
                        {
                            req._error = ex;
                        }
                        catch (NotFoundException ex)
                        {
                            req._error = ex;
                        }
                        catch (NullPointerException ex)
                        {
                            // A NullPointerException from a request, such as an entity without an
                            // OID, is reported to the caller as ObjectManagerException and the
                            // worker keeps running.
                            req._error = new ObjectManagerException("ODB error: req=" + req._reqType
                                    + " type=" + req._objType + " obj=" + req._object + " detail=" + ex);
                        }
                        finally
                        {
                            // Runs on both success and error, so the waiting caller is always
                            // woken for a request that reached this point.
                            synchronized (req)
                            {
                                req._isDone = true;
                                req.notifyAll();
                            }
                        }
                    }
                }
            }
            catch (IllegalThreadStateException ex)
            {
                LOGGER.warn(ex.getMessage() + ": thread=" + Thread.currentThread().getName());
            }
            catch (RuntimeException ex)
            {
                LOGGER.error("Unexpected error: " + Thread.currentThread().getName(), ex);
            }
            catch (Throwable ex)
            {
                LOGGER.error("Unexpected fatal error: " + Thread.currentThread().getName(), ex);
            }
            finally
            {
                // The handle is returned before the flags are cleared, so by the time stopWorker
                // sees _isAccepting false the handle has been given back.
                _odbMgr.putHandle(odb);
                synchronized (this)
                {
                    // Clearing both flags lets a later startWorker start a fresh thread and makes
                    // new queueWork calls fail fast.
                    _isAccepting = false;
                    _isRunning = false;
                    this.notifyAll();
                }
                // Requests still queued when the loop ends are released with _isDone set and an
                // error, so their callers fail instead of seeing a result.
                synchronized (_requests)
                {
                    for (Iterator<OdbRequest> it = _requests.iterator(); it.hasNext();)
                    {
                        OdbRequest req = it.next();
                        synchronized (req)
                        {
                            req._error = new ObjectManagerException("Worker stopped before request ran: req=" + req._reqType);
                            req._isDone = true;
                            req.notifyAll();
                            it.remove();
                        }
                    }
                }
                LOGGER.warn(new StringBuilder("Exiting: ").append(Thread.currentThread().getName()).toString());
            }
        }

        /**
         * Registers the client name and blocks until the worker thread accepts requests; the
         * 30-second wait is repeated until _isAccepting is true.
         */
        public void startWorker(String name)
        {
            synchronized (this)
            {
                _clients.add(name);
                // A client starts the thread when none is running; otherwise it just waits until
                // it is accepting requests.
                if (!_isRunning)
                {
                    _isRunning = true;
                    // The thread name joins the class name and identity hash, so each worker's log
                    // lines can be told apart.
                    new Thread(this, getClass().getSimpleName() + System.identityHashCode(this)).start();
                }
                synchronized (this)
                {
                    while (!_isAccepting)
                    {
                        try
                        {
                            this.wait(30000L);
                        }
                        catch (InterruptedException ignore)
                        {
                            throw new IllegalStateException("Interrupted waiting for worker to start.");
                        }
                    }
                }
            }
        }

        /**
         * Unregisters the client and returns false while other clients remain; the last client
         * queues TERMINATE and waits until the thread has stopped accepting, then returns true.
         */
        public boolean stopWorker(String name)
        {
            synchronized (this)
            {
                _clients.remove(name);
                if (_clients.size() != 0)
                {
                    return false;
                }
                try
                {
                    // Blocks until the worker has marked the TERMINATE request done; the worker
                    // then exits via its IllegalThreadStateException handler.
                    queueWork(new OdbRequest(RequestType.TERMINATE, null, (IQuery) null));
                }
                catch (RuntimeException ex)
                {
                    // IllegalThreadStateException means the worker was not accepting, which
                    // already meets the goal of stopping, so it is ignored; other runtime errors
                    // propagate.
                    if (!(ex instanceof IllegalThreadStateException))
                    {
                        throw ex;
                    }
                }
                catch (Exception ignore)
                {
                }
                synchronized (this)
                {
                    // wait releases this monitor, letting run's finally block clear _isAccepting
                    // and notify; the loop rechecks after each 30-second timeout.
                    while (_isAccepting)
                    {
                        try
                        {
                            this.wait(30000L);
                        }
                        catch (InterruptedException ignore)
                        {
                            throw new IllegalStateException("Interrupted waiting for worker to stop.");
                        }
                    }
                }
            }
            return true;
        }

        public void update(ODB odb, Entity entity) throws NotFoundException
        {
            LOGGER.debug(new StringBuilder("ODB update: oid=").append(entity.getOid()).append(" obj=").append(entity).toString());

            // Loads the instance the ODB holds for this OID, which may be a different Java object
            // from the caller's entity.
            Entity fromOdb = (Entity) odb.getObjectFromId((OID) entity.getOid());
            if (fromOdb == null)
            {
                throw new NotFoundException("Object not found: " + entity);
            }

            ODBObject token = (ODBObject) entity.getEntityToken();
            // Update to overlay class
            if (fromOdb != entity)
            {
                // When the caller's entity and the ODB's instance are different objects, the
                // token's update is given both before the ODB's instance is stored.
                token.update(entity, fromOdb);
            }
            else
            {
                LOGGER.trace("Same object: " + entity);
            }

            // The instance the ODB returned is what gets stored, so the call works whether or not
            // it is the caller's own object.
            token.store(odb, fromOdb);
        }
    }
}
