/*
 * Pairs an EventableElement with the URL, attribute map and state id it was found under, holding
 * them in final fields. Equality and hashing depend only on the element, so two instances found at
 * different URLs or states count as the same entry in a set or as equal list items.
 */
package com.velledex.common.crawl;

import java.io.Serializable;
import java.util.Map;

public class AsyncEventable implements Serializable {
  private static final long serialVersionUID = 8541892082583611990L;

  // ///////////////////////////////////////////////////////////////////////
  // Fields
  // ///////////////////////////////////////////////////////////////////////

  private final EventableElement _ev;
  private final String _url;
  private final Map<String, String> _attrs;
  private final int _stateUid;

  // ///////////////////////////////////////////////////////////////////////
  // Constructor
  // ///////////////////////////////////////////////////////////////////////

  public AsyncEventable(EventableElement ev, String url, Map<String, String> attrs, int stateID) {
    _ev = ev;
    _url = url;
    _attrs = attrs;
    _stateUid = stateID;
  }

  // ///////////////////////////////////////////////////////////////////////
  // Instance methods
  // ///////////////////////////////////////////////////////////////////////

  @Override
  public boolean equals(Object obj) {
    // Any object that is not an AsyncEventable, including null, is unequal; the URL, attributes
    // and state id are never compared.
    if (!(obj instanceof AsyncEventable))
      return false;

    AsyncEventable otherAyncEv = ((AsyncEventable) obj);

    return otherAyncEv.getEventable().equals(_ev);
  }

  public Map<String, String> getAttrs() {
    return _attrs;
  }

  public EventableElement getEventable() {
    return _ev;
  }

  public int getStateUid() {
    return _stateUid;
  }

  public String getUrl() {
    return _url;
  }

  @Override
  public int hashCode() {
    return _ev.hashCode();
  }

}
