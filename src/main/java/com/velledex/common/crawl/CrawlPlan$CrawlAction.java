package com.velledex.common.crawl;

import app.util.strings.StringUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

/**
 * One step of a crawl plan: an element located by xpath or selector plus the event handlers to
 * fire on it.
 */
public class CrawlPlan$CrawlAction implements Serializable {

	private static final long serialVersionUID = 2949149820646804030L;
	private Map<String, String> attrs; // Does matching attrs matter?
	private String[] events; // an array of event handlers
	private String xpath;
	private String selector;
	public CrawlPlan$CrawlAction() {
	}

	/**
	 * True when both maps are equal, or when both are null; one null and one non-null compares
	 * unequal.
	 */
	private boolean isSameAttrs(CrawlPlan$CrawlAction other) {
		return (this.attrs != null && other.attrs != null && this.attrs.equals(other.attrs)
				|| this.attrs == other.attrs);
	}

	public Map<String, String> getAttrs() {
		return this.attrs;
	}

	public String[] getEvents() {
		return this.events;
	}

	public String getSelector() {
		return this.selector;
	}

	public String getXpath() {
		return this.xpath;
	}

	/**
	 * Field-by-field comparison kept apart from equals, so hashing still uses identity; events are
	 * compared by order and content.
	 */
	public boolean isEqual(CrawlPlan$CrawlAction other) {
		if (this == other)
			return true;

		return (StringUtils.areEqual(this.xpath, other.xpath) && StringUtils.areEqual(this.selector, other.selector)
				&& Arrays.equals(this.events, other.events) && this.isSameAttrs(other));
	}

	public void setAttrs(Map<String, String> attrs) {
		this.attrs = attrs;
	}

	public void setEvents(String[] events) {
		this.events = events;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}
	
	@Override
	public String toString() {
		// Renders as "firstEvent@locator", e.g. "click@//a[1]"; with no events it prints "None",
		// and an empty or null xpath falls back to the selector.
		return new StringBuilder()
				.append(events != null && events.length > 0 ? events[0] : "None")
				.append("@")
				.append((xpath != null && xpath.length() != 0) ? xpath : selector)
				.toString();
	}
}
