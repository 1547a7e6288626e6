package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A page element a crawl acts on: the events fired on it, its weight, and the attributes
 * (CompareTypes names) that identify it.
 */
public class EventableConfig implements MoboConfigBase {
	private static final long serialVersionUID = 1L;

	/** The element attributes a crawl compares. */
	public enum CompareTypes {
		INFO, TAG, BROWSERURL, FRAME, XPATH, DOCURL;

		/** The compare type with this name, ignoring case. */
		public static CompareTypes lookup(String name) throws NotFoundException {
			for (CompareTypes type : values()) {
				if (type.toString().equalsIgnoreCase(name)) {
					return type;
				}
			}
			throw new NotFoundException("Unknown compare type: " + name);
		}

		@Override
		public String toString() {
			return name().toLowerCase();
		}
	}

	public static final List<String> DEFAULT_COMPARES = Collections.unmodifiableList(
			Arrays.asList(CompareTypes.TAG.toString(), CompareTypes.INFO.toString()));

	private String[] events = { "click" };
	private int weight = 1;
	private List<String> compares;

	public String[] getEvents() { return events; }
	public void setEvents(String[] events) { this.events = events; }
	public int getWeight() { return weight; }
	public void setWeight(int weight) { this.weight = weight; }
	public List<String> getCompares() { return compares; }
	public void setCompares(List<String> compares) { this.compares = compares; }

	@Override
	public void validate() throws IllegalArgumentException {
		if (events == null || events.length == 0) {
			throw new IllegalArgumentException("eventable without events");
		}
	}
}
