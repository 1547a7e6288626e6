/*
 * Defines the two serializable building blocks of a crawl plan. A CrawlAction names one step by
 * XPath or selector, the events to fire on it and the attributes to match. A CrawlSequence names a
 * start URL with optional post data and headers, plus either an ordered list of actions at depth 0
 * or a depth with eventable configs. Sequences compare field by field through isEqual, which walks
 * the action lists in order through CrawlAction.isEqual, and they report a depth-based weight
 * through Trackable.
 */
package com.velledex.common.crawl;

import com.velledex.common.config.EventableConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;

import app.preferences.StringUtils;
import app.account.config.AccountHelper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

/**
 * A crawl plan's parts: the sequences a crawl runs and the actions of each step.
 */
public class CrawlPlan {

public static class CrawlAction implements Serializable {

	private static final long serialVersionUID = 2949149820646804030L;
	private Map<String, String> attrs; // Does matching attrs matter?
	private String[] events; // an array of event handlers
	private String xpath;
	private String selector;
	public CrawlAction() {
	}

	/**
	 * Attribute maps match when both are non-null and equal by Map.equals, or when they are the
	 * same reference, which covers both being null; one null map and one empty map do not match.
	 */
	private boolean isSameAttrs(CrawlAction other) {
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
	 * Event order matters because Arrays.equals compares element by element; two null event arrays
	 * are equal.
	 */
	public boolean isEqual(CrawlAction other) {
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
		// Shows the first event (or None), then @, then the XPath, falling back to the selector
		// when the XPath is null or empty; events {click}, an empty XPath and selector #go give
		// click@#go.
		return new StringBuilder()
				.append(events != null && events.length > 0 ? events[0] : "None")
				.append("@")
				.append((xpath != null && xpath.length() != 0) ? xpath : selector)
				.toString();
	}
}

public static class CrawlSequence extends Trackable implements Serializable {
	private static final long serialVersionUID = -4943199229285367912L;
	/**
	 * Multiplier that turns depth into a scheduling weight in getWeight.
	 */
	private static final int DEPTH_WEIGHT = 6;
	private String startUrl;
	private byte[] postData;
	private String headers;
	private int depth;
	private CrawlAction[] actions;
	private EventableConfig[] eventables;

	public CrawlSequence() {
	}

	private CrawlSequence(String startUrl, byte[] postData, String headers) {
		this.startUrl = startUrl;
		this.postData = postData;
		this.headers = headers;
	}

	/**
	 * Builds a one-element plan that starts at the account URL with the account's sync depth. When
	 * the account has no sync depth, it falls back to the depth in the resolved app config. Post
	 * data, headers, actions and eventables stay null.
	 */
	public static CrawlSequence[] getDefaultSequence(Account account) {
		int defDepth;

		try {
			defDepth = account.getSyncDepth();
		} catch (NotFoundException nfe) {
			// fall back to the sync depth of the app config
			defDepth = AccountHelper.resolveAppConfig(account).getSync().getDepth();
		}

		return new CrawlSequence[] { new CrawlSequence(account.getUrl(), defDepth) };
	}

	/**
	 * Action-driven sequences start at depth 0 and leave eventables null.
	 */
	public CrawlSequence(String startUrl, byte[] postData, String headers,
			CrawlAction[] actions) {
		this(startUrl, postData, headers);
		this.setDepth(0);
		this.setActions(actions);
	}

	public CrawlSequence(String startUrl, byte[] postData, String headers,
			int depth, EventableConfig[] eventables) {
		this(startUrl, postData, headers);
		this.setDepth(depth);
		this.setEventables(eventables);
	}

	public CrawlSequence(String startUrl, int depth, EventableConfig[] eventables) {
		this(startUrl, null, null, depth, eventables);
	}

	public CrawlSequence(String startUrl, CrawlAction[] actions) {
		this(startUrl, null, null, actions);
	}

	public CrawlSequence(String startUrl, int depth) {
		this(startUrl, null, null, depth, null);
	}

	/**
	 * Null lists match only each other, and lists of different lengths never match. Otherwise
	 * actions are compared pairwise by position, so the same actions in a different order are
	 * unequal.
	 */
	public boolean areActionsEqual(CrawlAction[] otherActions) {
		// TODO need a more robust test for equivalency (i.e., for two lists)
		if (this.actions == null && otherActions == null) { // are both null?
			return true;
		}

		if (this.actions == null && otherActions != null || // one is null, but not both
				this.actions != null && otherActions == null ||
				// lengths are not equal
				this.actions != null && otherActions != null && this.actions.length != otherActions.length)
			return false;

		if (this.actions != null && otherActions != null && this.actions.length == otherActions.length) {
			for (int i = 0; i < otherActions.length; i++) {
				if (!(this.actions[i].isEqual(otherActions[i])))
					return false;
			}
		}

		return true;
	}

	public CrawlAction[] getActions() {
		return this.actions;
	}

	public int getDepth() {
		return this.depth;
	}

	public EventableConfig[] getEventables() {
		return this.eventables;
	}

	public String getHeaders() {
		return this.headers;
	}

	public byte[] getPostData() {
		return this.postData;
	}

	public String getStartUrl() {
		return this.startUrl;
	}

	@Override
	public int getWeight() {
		// Depth 3 gives 18; depth 0 or any negative depth gives the floor of 1.
		return Math.max(this.depth * DEPTH_WEIGHT, 1);
	}

	/**
	 * Eventables take no part in the comparison, so sequences that differ only in eventable
	 * configs are equal here.
	 */
	public boolean isEqual(CrawlSequence otherSeq) {
		if (this == otherSeq)
			return true;

		return (StringUtils.areEqual(this.startUrl, otherSeq.startUrl)
				&& Arrays.equals(this.postData, otherSeq.postData)
				&& StringUtils.areEqual(this.headers, otherSeq.headers) && this.depth == otherSeq.depth && this
					.areActionsEqual(otherSeq.actions));
	}

	public void setActions(CrawlAction[] actions) {
		this.actions = actions;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public void setEventables(EventableConfig[] eventables) {
		this.eventables = eventables;
	}

	public void setHeaders(String headers) {
		this.headers = headers;
	}

	public void setPostData(byte[] postData) {
		this.postData = postData;
	}

	public void setStartUrl(String startUrl) {
		this.startUrl = startUrl;
	}

	@Override
	public String toString() {
		// Depth appears only when non-zero and actions only when set; a start URL at depth 2 with
		// no actions prints as the URL followed by ;depth=2.
		return this.startUrl
				+ (this.depth == 0 ? "" : ";depth=" + this.depth)
				+ (this.actions != null ? ";actions=" + Arrays.toString(this.actions) : "");
	}

}
}
