/*
 * Parses and formats keys of the form url,enabled[,requestId]. parse fills nothing when there are
 * fewer than two fields, reads the id only when there are exactly three, and logs and skips an id
 * that is not a number. toString appends the id only when one is set, so "u,true,7" round-trips.
 */
package app.cache.key;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

public class RequestKey {
  public static final Logger LOG = MoboLogger.INSTANCE.getLogger(
          RequestKey.class.getSimpleName());
  public String url;
  public Integer requestId;
  public boolean enabled = false;
  
  public static RequestKey parse(String key) {
    String elements[] = key.split(",");
    RequestKey requestKey = new RequestKey();
    
    if (elements.length >= 2) {
      requestKey.url = elements[0];
      // Boolean.valueOf yields true only for "true" in any letter case; anything else gives false.
      requestKey.enabled = Boolean.valueOf(elements[1]);

      if (elements.length == 3) {
        try {
          requestKey.setRequestId(Integer.valueOf(elements[2]));
        } catch (NumberFormatException e) {
          LOG.warn("Invalid request ID: " + elements[2]);
        }
      }
    }

    return requestKey;
  }
  
  public final String toBaseString() {
    return url + "," + Boolean.toString(enabled);
  }
  
  public void setRequestId(int id) {
    requestId = id;
  }
  
  @Override
  public String toString() {
    if (requestId == null) {
      return toBaseString();
    } else {
      return toBaseString() + "," + requestId.toString();
    }
  }
}
