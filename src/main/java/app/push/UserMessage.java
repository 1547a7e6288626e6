/*
 * Reads a push user message from a node tree into plain fields. Fields start from their defaults
 * (null strings, zero numbers, false), and these stay in place for anything absent or of the wrong
 * shape. A non-object node leaves every field at its default.
 */
package app.push;

import com.velledex.utilities.logging.MoboLogger;

import data.node.JsonObject;
import data.node.JsonNode;
import data.node.JsonPrimitive;

import org.slf4j.Logger;

public class UserMessage {
	public static final Logger LOG = MoboLogger.INSTANCE.getLogger(UserMessage.class.getName());
	
	public static String TITLE_KEY = "title";
	public static String DESCRIPTION_KEY = "description";
	public static String FLAGS_ANDROID_KEY = "flagsAndroid";
	public static String FLAGS_IOS_KEY = "flagsIos";
	public static String ICON_ANDROID_KEY = "iconAndroid";
	public static String ICON_IOS_KEY = "iconIos";
	public static String PLAY_SOUND_KEY = "playSound";
	
	public String title;
	public String description;
	public int flagsAndroid;
	public int iconAndroid = 0;
	public int iconIos;
	public boolean playSound;
	
	public UserMessage(JsonNode jMessage) {
		if (!jMessage.isObject())
			return;
		JsonObject jObj = (JsonObject)jMessage;
		
		JsonNode jField = jObj.get(DESCRIPTION_KEY);
		// get returns null for a missing key, which leaves this field at its default.
		if (jField != null && jField.isPrimitive())
			description = ((JsonPrimitive)jField).asString();
		
		jField = jObj.get(TITLE_KEY);
		if (jField != null && jField.isPrimitive())
			title = ((JsonPrimitive)jField).asString();
		
		// Inside this block each field is read without a null check, so a missing key throws, the
		// warning is logged, and that field and all later ones keep their defaults. For example,
		// with no iconAndroid key, iconAndroid, iconIos and playSound stay 0, 0 and false while
		// flagsAndroid is still set.
		try {
			jField = jObj.get(FLAGS_ANDROID_KEY);
			if (jField.isPrimitive())
				flagsAndroid = ((JsonPrimitive)jField).asInt();
			
			jField = jObj.get(FLAGS_IOS_KEY);
			if (jField.isPrimitive())
				((JsonPrimitive)jField).asInt();
			
			jField = jObj.get(ICON_ANDROID_KEY);
			if (jField.isPrimitive())
				iconAndroid = ((JsonPrimitive)jField).asInt();
			
			jField = jObj.get(ICON_IOS_KEY);
			if (jField.isPrimitive())
				iconIos = ((JsonPrimitive)jField).asInt();
			
			jField = jObj.get(PLAY_SOUND_KEY);
			if (jField.isPrimitive())
				playSound = ((JsonPrimitive)jField).asBoolean();
		}
		catch(Exception ex) {
			// Non-fatal error
			LOG.warn("FCM: usrmsg parsing failed: {}", ex);
		}
	}
}
