/*
 * Writes entities through a caller-supplied ODB handle, committing right after each delete or
 * store, and copies the field values of one entity instance onto another in place.
 */
package com.velledex.common.objectstore;

import app.preferences.Assertions;
import app.entity.Entity;
import app.entity.EntityToken;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ConcurrentModificationException;

import org.neodatis.odb.ODB;

/* Stores, deletes and updates entities in an ODB.
 */
public class ODBObject implements EntityToken, Serializable
  {
    private static final long serialVersionUID = 3667562820052750814L;


  public void delete(ODB odb, final Entity obj)
    {
    odb.deleteCascade(obj);
    odb.commit();
    }

  public void store(ODB odb, final Entity obj)
    {
    // The revision bump is guarded by the entity's monitor, so two threads storing the same entity
    // each add one; the store and commit run outside the lock.
    synchronized (obj)
      {
      obj.incrementRevision();
      }
    odb.store(obj);
    odb.commit();
    }

  /**
   * Copies every non-static, non-final field declared in stale's class and its superclasses onto
   * current; current must be an instance of those classes, or Field.set throws an uncaught
   * IllegalArgumentException.
   */
  public void update(final Entity current, final Entity stale)
    {
    if (Assertions.DEBUG)
      {
      if (stale.getRevision() != current.getRevision())
        {
        throw new ConcurrentModificationException("Lost racing update");
        }
      }
    
    // walk up the class hierarchy to also reach the private fields defined by base classes
    Class srcCls = stale.getClass();
    while (srcCls != Object.class)
      {
      Field[] fields = srcCls.getDeclaredFields();
      for (Field f : fields)
        {
        try
          {
          f.setAccessible(true);
          Object val = f.get(stale);
          if ((f.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0)
            f.set(current, val);
          }
          catch (IllegalAccessException iae)
            {
            // inaccessible fields are skipped
            }
        }
      srcCls = srcCls.getSuperclass();
      }
    }
  }
