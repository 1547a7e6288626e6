package com.velledex.common.crawl;

import com.velledex.common.config.EventableConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;

import app.util.strings.StringUtils;
import app.account.config.AccountHelper;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A crawl starting at one URL, driven either by an explicit list of actions or by a depth plus
 * eventables.
 */
public class CrawlPlan$CrawlSequence extends Trackable implements Serializable {
	private static final long serialVersionUID = -4943199229285367912L;
	/**
	 * Each level of depth counts this many weight units, so depth 3 weighs 18.
	 */
	private static final int DEPTH_WEIGHT = 6;
	private String startUrl;
	private byte[] postData;
	private String headers;
	private int depth;
	private CrawlPlan$CrawlAction[] actions;
	private EventableConfig[] eventables;

	public CrawlPlan$CrawlSequence() {
	}

	private CrawlPlan$CrawlSequence(String startUrl, byte[] postData, String headers) {
		this.startUrl = startUrl;
		this.postData = postData;
		this.headers = headers;
	}

	/**
	 * Always returns a one-element array built from the account URL and its sync depth.
	 */
	public static CrawlPlan$CrawlSequence[] getDefaultSequence(Account account) {
		int defDepth;

		try {
			defDepth = account.getSyncDepth();
		} catch (NotFoundException nfe) {
			// fall back to the sync depth of the app config
			defDepth = AccountHelper.resolveAppConfig(account).getSync().getDepth();
		}

		return new CrawlPlan$CrawlSequence[] { new CrawlPlan$CrawlSequence(account.getUrl(), defDepth) };
	}

	public CrawlPlan$CrawlSequence(String startUrl, byte[] postData, String headers,
			CrawlPlan$CrawlAction[] actions) {
		this(startUrl, postData, headers);
		// Action-driven sequences always get depth 0, which keeps their weight at the minimum of
		// 1.
		this.setDepth(0);
		this.setActions(actions);
	}

	public CrawlPlan$CrawlSequence(String startUrl, byte[] postData, String headers,
			int depth, EventableConfig[] eventables) {
		this(startUrl, postData, headers);
		this.setDepth(depth);
		this.setEventables(eventables);
	}

	public CrawlPlan$CrawlSequence(String startUrl, int depth, EventableConfig[] eventables) {
		this(startUrl, null, null, depth, eventables);
	}

	public CrawlPlan$CrawlSequence(String startUrl, CrawlPlan$CrawlAction[] actions) {
		this(startUrl, null, null, actions);
	}

	public CrawlPlan$CrawlSequence(String startUrl, int depth) {
		this(startUrl, null, null, depth, null);
	}

	/**
	 * Positional comparison: the same actions in a different order count as unequal, and null and
	 * empty arrays are not equal to each other.
	 */
	public boolean areActionsEqual(CrawlPlan$CrawlAction[] otherActions) {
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

	public CrawlPlan$CrawlAction[] getActions() {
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
		// Floors at 1, so depth 0 or a negative depth still carries weight.
		return Math.max(this.depth * DEPTH_WEIGHT, 1);
	}

	/**
	 * Eventables and equality of headers/post data by content are included, but eventables are not
	 * compared at all.
	 */
	public boolean isEqual(CrawlPlan$CrawlSequence otherSeq) {
		if (this == otherSeq)
			return true;

		return (StringUtils.areEqual(this.startUrl, otherSeq.startUrl)
				&& Arrays.equals(this.postData, otherSeq.postData)
				&& StringUtils.areEqual(this.headers, otherSeq.headers) && this.depth == otherSeq.depth && this
					.areActionsEqual(otherSeq.actions));
	}

	public void setActions(CrawlPlan$CrawlAction[] actions) {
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
		return this.startUrl
				+ (this.depth == 0 ? "" : ";depth=" + this.depth)
				+ (this.actions != null ? ";actions=" + Arrays.toString(this.actions) : "");
	}

}
