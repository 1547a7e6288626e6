package app.entity;

import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.NotFoundException;

/**
 * Store for persistent objects extending Entity.
 *
 * @param <T>
 *            Type of object contained by the repository.
 */
public interface EntityRepository<T extends Entity> {

    /**
     * Returns an array of all stored objects.
     */
    T[] getAll() throws ObjectManagerException;

    /**
     * Creates a new object.
     *
     * @param object
     *            The new object to create
     *
     * @throws ObjectManagerException
     * @throws AlreadyExistsException
     */
    void createObject(T object) throws ObjectManagerException, AlreadyExistsException;

    /**
     * Update a persistent object
     *
     * @param object
     *            The new version of the object to write to the underlying store
     *
     * @throws ObjectManagerException
     */
    public void updateObject(T object) throws ObjectManagerException, NotFoundException;

    /**
     * Delete an object from the persistent store.
     *
     * @param oid
     *            The object to delete.
     *
     * @throws ObjectManagerException
     */
    public void deleteObject(T oid) throws ObjectManagerException, NotFoundException;
}
