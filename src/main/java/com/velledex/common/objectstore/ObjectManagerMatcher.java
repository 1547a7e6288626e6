/*
 * Holds expected values keyed by field name and checks an entity against all of them by
 * reflection, looking each name up on the entity's class first and then on its superclasses.
 */
package com.velledex.common.objectstore;

import app.entity.Entity;
import app.util.text.TextBuilders;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/* Matches entities by the values of their declared fields, including fields of superclasses.
 * A null field value never matches.
 */
public class ObjectManagerMatcher<T extends Entity> implements Serializable
  {
  public static final long serialVersionUID = 3392072678456049244L;
  
  /**
   * The map given to the constructor is stored, not copied, so later changes by its owner change
   * what match tests.
   */
  public Map<String, Object> _fields;
  
  public ObjectManagerMatcher()
    {
    _fields = new HashMap();
    }
  
  public ObjectManagerMatcher(Map<String, Object> fields)
    {
    _fields = fields;
    }
  
  /**
   * Returns false at the first field whose value differs by equals, and true when all match or the
   * map is empty. A name declared on no class below Object throws NoSuchFieldException. Values are
   * compared as objects, so an Integer 5 does not match a Long 5.
   */
  public boolean match(T entity) throws NoSuchFieldException
    {
    Iterator<Map.Entry<String, Object>> it = _fields.entrySet().iterator();
    while (it.hasNext())
      {
      Map.Entry<String, Object> matcher = it.next();
      
      Class clazz = entity.getClass();
      while (clazz != Object.class)
        {
        Field field;
        try
          {
          field = clazz.getDeclaredField(matcher.getKey());
          field.setAccessible(true);
          Object val = field.get(entity);
          if (val != null)
            {
            if (!val.equals(matcher.getValue()))
              return false;
            
            // The field was found on this class, so stop the superclass walk and go on to the next
            // entry.
            break;
            }
          
          return false;
          }
          catch (NoSuchFieldException nsfe)
            {
            // try the superclass
            if (clazz.getSuperclass() == Object.class)
              throw nsfe;
            
            clazz = clazz.getSuperclass();
            }
          catch (IllegalAccessException iae)
            {
            // An unreadable field is reported as NoSuchFieldException carrying the field name and
            // expected value.
            throw new NoSuchFieldException(TextBuilders.newStringBuilder("Field is inaccessible: field=").append(matcher.getKey())
                .append(" value=").append(matcher.getValue()).toString());
            }
        }
      }
      
    return true;
    }
  
  public void setField(String fieldPath, Object value)
    {
    _fields.put(fieldPath, value);
    }
  
  public String toString()
    {
    return _fields.toString();
    }
  }
