/*
 * Describes a crawl that follows explicit sequences, each with a start URL, post data, headers and
 * actions, for one account. The request ID handed to the superclass is computed from the account
 * UID and the contents of the sequences, so two requests built from the same account and equal
 * sequences get the same ID. The duplicate methods rebuild a request around a shallow copy of the
 * sequence array. getOpenUrl and toString look only at the first sequence.
 */
package com.velledex.common.crawl;

import com.velledex.common.crawl.CrawlPlan.CrawlSequence;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;

import app.account.config.AccountHelper;
import agent.accounts.AccountManager;
import app.core.lang.builder.HashCodeBuilder;

public class DirectedCrawlRequest extends CrawlRequest
{
	private static final long serialVersionUID = -3487729698573592039L;
	public CrawlSequence[] _sequences;
	public boolean _isRestoreEnabled = false;

	// Request ID is derived from the account and the contents of every sequence
	private static int getCrawlRequestID(final Integer acctUid, final CrawlSequence[] sequences) {
		final HashCodeBuilder hcb = new HashCodeBuilder(17, 37);
		hcb.append(acctUid);
		if (sequences != null) {
			for (CrawlSequence cs : sequences) {
				hcb.append(cs.getStartUrl());
				hcb.appendData(cs.getPostData());
				hcb.append(cs.getHeaders());
				hcb.appendArray(cs.getActions());
			}
		}
		return hcb.total;
	}

	/**
	 * Precondition: both arrays are non-null and of equal length; isSameSequence checks this
	 * before calling.
	 */
	private boolean isEachSequenceSame(final CrawlSequence[] sequences) {
		for (int i = 0; i < sequences.length; i++) {
			if (!sequences[i].isEqual(this._sequences[i])) {
				return false;
			}
		}
		return true;
	}

	public DirectedCrawlRequest(final int acctUid, final CrawlSequence[] sequences, final Long syncTs) {
		// The ID must be computed before super runs, which is why it is a static helper taking the
		// raw arguments.
		super(acctUid, syncTs, getCrawlRequestID(Integer.valueOf(acctUid), sequences), OPEN_ACTION.NONE);
		this._sequences = sequences;
	}

	@Override
	public CrawlRequest duplicate(final Account account) {
		CrawlSequence[] sequences = null;
		if (this._sequences != null) {
			sequences = new CrawlSequence[this._sequences.length];
			System.arraycopy(this._sequences, 0, sequences, 0, sequences.length);
		}
		final CrawlRequest request = new DirectedCrawlRequest(account.getUid(), sequences, null);
		request.setIncrementalSync(this.isIncrementalSync());
		request.setRemoteSync(this.isRemoteSync());
		return request;
	}

	@Override
	public CrawlRequest duplicateForOutbound() {
		CrawlSequence[] sequences = null;
		if (this._sequences != null) {
			sequences = new CrawlSequence[this._sequences.length];
			System.arraycopy(this._sequences, 0, sequences, 0, sequences.length);
		}
		return new DirectedCrawlRequest(this.getAcctUid(), sequences, null);
	}

	@Override
	public String getOpenUrl(final AccountManager accountManager, final boolean fallback) throws NotFoundException {
		if (this._sequences != null && this._sequences.length != 0) {
			return this._sequences[0].getStartUrl();
		}
		if (fallback) {
			return AccountHelper.getAccountByUid(accountManager, this.getAcctUid()).getUrl();
		}
		throw new NotFoundException(new StringBuilder("No openUrl for request UID=").append(this.getUid()).toString());
	}

	@Override
	public boolean isPendingWrite() {
		return false;
	}

	public boolean isSame(final DirectedCrawlRequest directedCrawlRequest) {
		return this.isSameSequence(directedCrawlRequest._sequences);
	}

	/**
	 * Returns false if either array is null, even when both are, so two sequence-less requests
	 * never count as the same.
	 */
	public boolean isSameSequence(final CrawlSequence[] sequences) {
		return sequences != null && this._sequences != null && sequences.length == this._sequences.length && this.isEachSequenceSame(sequences);
	}

	@Override
	public String toString() {
		// Only the first sequence is summarised: its action count if it has actions, else its
		// crawl depth.
		if (this._sequences != null && this._sequences.length != 0) {
			final CrawlSequence sequence = this._sequences[0];
			final String url = sequence.getStartUrl();
			String actions = "";
			if (sequence.getActions() != null && sequence.getActions().length != 0) {
				actions = new StringBuilder(" actions=").append(sequence.getActions().length).toString();
			} else {
				actions = new StringBuilder(" depth=").append(sequence.getDepth()).toString();
			}
			return new StringBuilder("Sync page: url=").append(url).append(actions).toString();
		}
		return "Sync site";
	}

	@Override
	public String getOpenUrl(final AccountManager accountManager) throws NotFoundException {
		return this.getOpenUrl(accountManager, true);
	}
}
