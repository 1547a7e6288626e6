/*
 * Holds one typed preference value plus a flag saying whether it is dynamic. The type tag set at
 * construction decides which field is meaningful, and the other fields hold zero, false or null.
 * Each typed getter checks the tag and throws ClassCastException on a mismatch. The convenience
 * constructors set the tag and one field, and all of them delegate to the full constructor.
 */
package com.velledex.utilities;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PreferenceValue
{
  /**
   * Only DYNAMIC turns into a true dynamic field, so passing null counts as static.
   */
  public static enum Dynamic
  {
    DYNAMIC, 

    STATIC;
  }

  public final PreferenceType type;
  public final boolean dynamic;
  public final boolean booleanValue;
  public final int intValue;
  public final float floatValue;
  public final long longValue;
  public final String stringValue;
  public final Set<String> stringSetValue;

  public boolean getBooleanValue()
  {
    if (this.type != PreferenceType.Boolean) {
      throw new ClassCastException();
    }
    return this.booleanValue;
  }

  public float getFloatValue()
  {
    if (this.type != PreferenceType.Float) {
      throw new ClassCastException();
    }
    return this.floatValue;
  }

  public int getIntValue()
  {
    if (this.type != PreferenceType.Int) {
      throw new ClassCastException();
    }
    return this.intValue;
  }

  public long getLongValue()
  {
    if (this.type != PreferenceType.Long) {
      throw new ClassCastException();
    }
    return this.longValue;
  }

  public String getStringValue()
  {
    if (this.type != PreferenceType.String) {
      throw new ClassCastException();
    }
    return this.stringValue;
  }

  public Set<String> getStringSetValue()
  {
    if (this.type != PreferenceType.StringSet) {
      throw new ClassCastException();
    }
    // The returned set is unmodifiable, so add or remove on it throws
    // UnsupportedOperationException.
    return this.stringSetValue;
  }

  public PreferenceValue(Dynamic dynamic, boolean booleanValue)
  {
    this(PreferenceType.Boolean, dynamic, booleanValue, 0, 0L, 0.0F, null, null);
  }

  /**
   * The overload follows the Java type of the argument: new PreferenceValue(Dynamic.STATIC, 5)
   * builds an Int whose getIntValue returns 5, while 5L selects the long form.
   */
  public PreferenceValue(Dynamic dynamic, int intValue) {
    this(PreferenceType.Int, dynamic, false, intValue, 0L, 0.0F, null, null);
  }

  public PreferenceValue(Dynamic dynamic, long longValue) {
    this(PreferenceType.Long, dynamic, false, 0, longValue, 0.0F, null, null);
  }

  public PreferenceValue(Dynamic dynamic, String stringValue) {
    this(PreferenceType.String, dynamic, false, 0, 0L, 0.0F, stringValue, null);
  }

  public PreferenceValue(Dynamic dynamic, Set<String> set) {
    this(PreferenceType.StringSet, dynamic, false, 0, 0L, 0.0F, null, set);
  }

  /**
   * Nothing checks that the type matches the populated field. In this parameter list long comes
   * before float, and no convenience constructor exists for Float, so float values must come
   * through here.
   */
  public PreferenceValue(PreferenceType type, Dynamic dynamic, boolean booleanValue, int intValue, long longValue, float floatValue, String stringValue, Set<String> stringSetValue)
  {
    this.type = type;
    this.dynamic = (dynamic == Dynamic.DYNAMIC);
    this.booleanValue = booleanValue;
    this.intValue = intValue;
    this.floatValue = floatValue;
    this.longValue = longValue;
    this.stringValue = stringValue;
    // Copying into a new HashSet before wrapping keeps later changes to the caller's set from
    // showing through; a null set stays null.
    this.stringSetValue = (stringSetValue != null ? Collections.unmodifiableSet(new HashSet<String>(stringSetValue)) : null);
  }
}
