/*
 * Helpers for reading the service's replies: UTC date strings to epoch millis and JSON to
 * validation responses. It also holds the date patterns, the conflict error code and the Gson
 * wrapper that callers share.
 */
package billing.queryable.dish;

import com.velledex.common.billing.provider.dish.schema.VasValidationResponseJsonFields;
import com.velledex.utilities.logging.MoboLogger;

import app.extras.GsonJsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;

public class VasResponseParser {
  public static final Logger logger = MoboLogger.INSTANCE.getLogger(VasResponseParser.class.getName());
  public static String DATE_FORMAT_UTC = "yyyy-MM-dd'T'HH:mm:ss'Z'";
  public static String DATE_FORMAT_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
  public static String CONFLICT_ERROR_CODE = "4001";

  public static GsonJsonParser jsonMapper = new GsonJsonParser();

  public static long parseUtcMillis(String dateStr) throws ParseException {
    return parseDateMillis(dateStr, DATE_FORMAT_UTC);
  }

  /**
   * Builds a new SimpleDateFormat on each call, so no instance is shared between threads. The
   * quoted 'Z' is a literal character, so the zone comes only from the UTC setting, and Locale.US
   * fixes how the text is parsed.
   */
  public static long parseDateMillis(String dateStr, String format) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    Date date = sdf.parse(dateStr);
    return date.getTime();
  }

  public static VasValidationResponseJsonFields toValidationResponse(String json) {
    return jsonMapper.getAs(json, VasValidationResponseJsonFields.class);
  }
}
