/*
 * Pairs an optional ElemInfo with an EventableConfig naming the events to fire on it, and tracks
 * progress through the Trackable base. The hash, fixed at construction, combines the element's
 * hash with the config's events. equals checks the same two parts, keeping the two consistent.
 * Mutable state records the navigation URLs reached, the event currently being fired, and an error
 * result. The fireable object is transient, so it is lost on serialization.
 */
package com.velledex.common.crawl;

import com.velledex.common.config.EventableConfig;
import com.velledex.utilities.exceptions.NotFoundException;

import app.core.lang.builder.HashCodeBuilder;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

public class EventableElement extends Trackable implements Serializable {
	private static final long serialVersionUID = 3942480835099552580L;
	private final EventableConfig _config;
	private final ElemInfo _elem;
	private transient Object _fireable;
	private List<String> _navUrl;
	private final int _hashCode;
	private String _result;

	public EventableElement(final String prevUrl, final Element elem, final String xpath, final String frameId) {
		// Builds the ElemInfo with tag info requested and default compares, plus a default config.
		this(new ElemInfo(prevUrl, elem, xpath, true, frameId), new EventableConfig());
	}

	public EventableElement(final ElemInfo elem, final EventableConfig config) {
		this._navUrl = new LinkedList<String>();
		this._elem = elem;
		this._config = config;
		final HashCodeBuilder hcb = new HashCodeBuilder(19, 39);
		// A null element contributes 0, so two element-less instances with the same events share a
		// hash.
		hcb.appendInt((this._elem == null) ? 0 : this._elem.hashCode());
		hcb.appendArray(this._config.getEvents());
		this._hashCode = hcb.total;
	}

	public void addNavigation(final String prevUrl) {
		this._navUrl.add(prevUrl);
	}

	public void clearActiveEvent() {
		this._fireable = null;
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof EventableElement)) {
			return false;
		}
		final EventableElement e = (EventableElement) o;
		// Events are compared by array contents, in order.
		if (!Arrays.equals(e.getEvents(), this._config.getEvents())) {
			return false;
		}
		if (this._elem != null && e._elem != null) {
			return this._elem.equals(e._elem);
		}
		// Reached when at least one side has no element; they are equal only if both lack one.
		return this._elem == null && e._elem == null;
	}

	public Object getActiveEvent() throws NotFoundException {
		if (this._fireable == null) {
			throw new NotFoundException("No current event");
		}
		return this._fireable;
	}

	public EventableConfig getConfig() {
		return this._config;
	}

	public ElemInfo getElemInfo() throws NotFoundException {
		if (this._elem == null) {
			throw new NotFoundException("No element was specified");
		}
		return this._elem;
	}

	public String[] getEvents() {
		return this._config.getEvents();
	}

	public String getId() {
		// Two equal elements share an ID, since it is the hex form of the hash.
		return Integer.toHexString(this.hashCode());
	}

	public String getNavUrl() {
		// Only the first recorded navigation URL is returned; later ones are available through
		// getNavUrls.
		if (this._navUrl.size() > 0) {
			return this._navUrl.get(0);
		}
		return null;
	}

	public List<String> getNavUrls() {
		return this._navUrl;
	}

	public String getResult() throws NotFoundException {
		// _result is set only through setError, so a non-exception return here holds an error
		// message.
		if (this._result == null) {
			throw new NotFoundException("Not yet done");
		}
		return this._result;
	}

	@Override
	public int getWeight() {
		return this._config.getWeight();
	}

	@Override
	public int hashCode() {
		return this._hashCode;
	}

	public boolean isNavigated() {
		return this._navUrl.size() > 0;
	}

	public void setActiveEvent(final Object fireable) {
		this._fireable = fireable;
	}

	public void setDone() {
		// Marks done in Trackable first, then notifies the element if one exists.
		super.setDone(true);
		if (this._elem != null) {
			this._elem.done();
		}
	}

	public void setError(final String error) {
		this._result = error;
	}

	@Override
	public String toString() {
		return Arrays.toString(this._config.getEvents()) + "@" + ((this._elem == null) ? "" : this._elem.toString());
	}

	public String toStringVerbose() {
		// Prefixes the hash-based ID to the plain toString, so log lines can be matched to getId.
		return this.getId() + "#[" + this.toString() + "]";
	}
}
