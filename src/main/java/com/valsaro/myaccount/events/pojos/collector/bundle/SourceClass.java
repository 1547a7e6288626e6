/*
 * Lists the event sources, each tied to a lowercase wire string that toString returns and
 * fromValue maps back to the constant.
 */
package com.valsaro.myaccount.events.pojos.collector.bundle;

import java.util.HashMap;
import java.util.Map;

public enum SourceClass
{
  MY_ACCOUNT_CLIENT("my_account_client"),
  TROUBLESHOOTING("troubleshooting"),
  COUPLER("coupler"),
  GAMBIT("gambit");

  private final String value;
  private final static Map<String, SourceClass> constants =
    new HashMap<String, SourceClass>();

  /**
   * Enum static blocks run after every constant is built, so the map is filled here rather than in
   * the constructor.
   */
  static
  {
    for (SourceClass c : values())
    {
      constants.put(c.value, c);
    }
  }

  private SourceClass(String value)
  {
    this.value = value;
  }

  /**
   * Exact, case-sensitive lookup: "coupler" gives COUPLER, while "COUPLER" or null throws
   * IllegalArgumentException.
   */
  public static SourceClass fromValue(String value)
  {
    SourceClass constant = constants.get(value);
    if (constant == null)
    {
      throw new IllegalArgumentException(value);
    }
    else
    {
      return constant;
    }
  }

  @Override
  public String toString()
  {
    return this.value;
  }

}
