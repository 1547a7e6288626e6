/*
 * Captures a DOM element as a map of lower-cased attributes plus synthetic entries (browser URL,
 * document URL, tag, xpath, frame, and for anchors a resolved href). A list of compare keys
 * decides which entries identify the element. The constructor fills the map, then computes a hash
 * over the compare data once. hashCode and equals use only that stored hash. isSame and
 * isSameAttrs compare entry by entry, resolving URLs through UrlMatcher. The constructor's order
 * matters: the browser URL must be in the map before initNodeInfo resolves hrefs against it.
 */
package com.velledex.common.crawl;

import com.velledex.common.config.EventableConfig;
import com.velledex.common.config.EventableConfig.CompareTypes;
import com.velledex.utilities.exceptions.NotFoundException;

import app.xml.attributes.AttributeReader;
import app.http.headers.UrlMatcher;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class ElemInfo implements Serializable {
	private static final long serialVersionUID = -1738019930574312272L;
	private final int _hashCode;
	private Map<String, String> _attrs;
	private List<String> _compares;
	private String _nodeInfo;
	private boolean _isCompareSpecified;

	/**
	 * When an INFO entry exists, the element is identified by INFO and TAG alone. Otherwise each
	 * compare key is mapped to its CompareTypes name if it has one, or used verbatim, and looked
	 * up in the attributes; a missing attribute is stored as null.
	 */
	private Map<String, String> getCompareData() {
		final Map<String, String> results = new HashMap<>();
		String target;
		try {
			results.put(CompareTypes.INFO.toString(), this.getTagInfo());
			results.put(CompareTypes.TAG.toString(), this.getTag());
		}
		catch (NotFoundException e) {
			// No tag-specific info: fall back to the configured compare attributes
			for (final String key : this._compares) {
				try {
					target = CompareTypes.lookup(key).toString();
				}
				catch (NotFoundException ex) {
					target = key;
				}
				results.put(target.toString(), this._attrs.get(target.toString()));
			}
		}
		return results;
	}

	/**
	 * Each non-null value adds hashCode*31 to the total, so the result is 31 times the sum of the
	 * hashes. It therefore does not depend on HashMap iteration order. Values with hashes 97 and
	 * 98 give 31*97=3007, then 3007+31*98=6045.
	 */
	private int getHashCode() {
		int hashCode = 0;
		for (final String value : this.getCompareData().values()) {
			if (value != null) {
				hashCode = value.hashCode() * 31 + hashCode;
			}
		}
		return hashCode;
	}

	/**
	 * Reads only explicitly specified attributes, skipping any the DOM reports as defaulted. href
	 * values are resolved against the browser URL before storing; a malformed URL keeps the raw
	 * value. The node string keeps the raw value. Keys are lower-cased in the map but not in the
	 * node string.
	 */
	private void initNodeInfo(final Element e) {
		final StringBuilder sb = new StringBuilder("<");
		sb.append(e.getNodeName());
		final Map<String, String> attrMap = new HashMap<>();
		try {
			final NamedNodeMap allAttrs = e.getAttributes();
			for (int i = 0; i < allAttrs.getLength(); ++i) {
				final Attr a = (Attr) allAttrs.item(i);
				try {
					if (!a.getSpecified()) {
						continue;
					}
					attrMap.put(a.getName(), a.getValue());
				}
				catch (Exception ex) {}
			}
		}
		catch (Exception ex2) {}
		for (final Map.Entry<String, String> mEntry : attrMap.entrySet()) {
			String val = mEntry.getValue();
			if (mEntry.getKey().equalsIgnoreCase("href")) {
				try {
					val = UrlMatcher.resolveUrl(this.getAttr(CompareTypes.BROWSERURL), val);
				}
				catch (MalformedURLException e2) {
				}
				catch (NotFoundException e3) {
					throw new IllegalStateException("URL must be set");
				}
			}
			this._attrs.put(mEntry.getKey().toLowerCase(), val);
			sb.append(" ");
			sb.append((String) mEntry.getKey());
			sb.append("=");
			sb.append((String) mEntry.getValue());
		}
		sb.append(">");
		this._nodeInfo = sb.toString();
	}

	@Override
	public boolean equals(final Object o) {
		// Equality rests on the precomputed compare hash alone, which keeps it consistent with
		// hashCode.
		return o instanceof ElemInfo && this._hashCode == ((ElemInfo) o)._hashCode;
	}

	public String getAttr(final String name) {
		return this._attrs.get(name);
	}

	public void done() {
	}

	public String getFrameId() {
		return this._attrs.get(CompareTypes.FRAME.toString());
	}

	public String getNodeInfo() {
		return (this._nodeInfo == null) ? "" : this._nodeInfo;
	}

	public String getTag() {
		return this._attrs.get(CompareTypes.TAG.toString());
	}

	public String getTagInfo() throws NotFoundException {
		return this.getAttr(CompareTypes.INFO);
	}

	public String getUrl() {
		try {
			return this.getAttr(CompareTypes.BROWSERURL);
		}
		catch (NotFoundException nfe) {
			throw new IllegalStateException("URL must be set");
		}
	}

	public String getXpath() {
		return this._attrs.get(CompareTypes.XPATH.toString());
	}

	@Override
	public int hashCode() {
		return this._hashCode;
	}

	public boolean isAttrIgnored(final CompareTypes type) {
		return this.isAttrIgnored(type.toString());
	}

	/**
	 * Matching against the compare list is case-insensitive. A type is ignored when it is absent
	 * from the list.
	 */
	public boolean isAttrIgnored(final String type) {
		for (final String compareType : this._compares) {
			if (compareType.equalsIgnoreCase(type)) {
				return false;
			}
		}
		return true;
	}

	public boolean isCompareSpecified() {
		return this._isCompareSpecified;
	}

	/**
	 * If this element has INFO, only the href-derived info of the other element is compared; it
	 * throws IllegalStateException when no browser URL is set. Otherwise a temporary ElemInfo is
	 * built with the same URL, xpath, compares and frame, and attribute-compared. That temporary
	 * one gets INFO only if the compares include it.
	 */
	public boolean isSame(final Element e) {
		final String sUrl = this.getUrl();
		try {
			final String sInfo = this.getTagInfo();
			final String eInfo = this.getTagInfo(sUrl, e);
			return sInfo.equals(eInfo);
		}
		catch (NotFoundException e2) {
			final ElemInfo eni = new ElemInfo(sUrl, e, this.getXpath(), this._compares.contains(CompareTypes.INFO.toString()), this._compares, this._attrs.get(CompareTypes.FRAME.toString()));
			return this.isSame(eni);
		}
	}

	public boolean isSame(final ElemInfo o) {
		return this.isSameAttrs(o._attrs);
	}

	/**
	 * Walks this element's compare data against the given map. A null matches only null. INFO also
	 * requires equal tags. BROWSERURL uses UrlMatcher.isSameUrl rather than exact equality. Every
	 * other key needs an exact string match. The given map's keys are expected lower-cased, as
	 * initNodeInfo stores them.
	 */
	public boolean isSameAttrs(final Map<String, String> attrs) {
		for (final Map.Entry<String, String> thisAttr : this.getCompareData().entrySet()) {
			final String o = attrs.get(thisAttr.getKey().toString());
			if (thisAttr.getValue() == null) {
				if (o == null) {
					continue;
				}
				return false;
			}
			else {
				if (o == null) {
					return false;
				}
				if (thisAttr.getKey().equals(CompareTypes.INFO.toString())) {
					if (!this._attrs.get(CompareTypes.TAG.toString()).equals(attrs.get(CompareTypes.TAG.toString()))) {
						return false;
					}
					if (!thisAttr.getValue().equals(o)) {
						return false;
					}
				}
				else if (thisAttr.getKey().equals(CompareTypes.BROWSERURL.toString())) {
					if (!UrlMatcher.isSameUrl(thisAttr.getValue(), o)) {
						return false;
					}
				}
				else if (!thisAttr.getValue().equals(o)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public String toString() {
		// Shows the xpath, or the node string if there is none, followed by '=' and then INFO or,
		// failing that, the whole compare map.
		final StringBuilder sb = new StringBuilder();
		try {
			sb.append(this.getAttr(CompareTypes.XPATH));
		}
		catch (NotFoundException nfe) {
			sb.append(this.getNodeInfo());
		}
		sb.append("=");
		try {
			sb.append(this.getAttr(CompareTypes.INFO));
		}
		catch (NotFoundException nfe) {
			sb.append(this.getCompareData().toString());
		}
		return sb.toString();
	}

	private String getAttr(final CompareTypes type) throws NotFoundException {
		final String result = this._attrs.get(type.toString());
		if (result == null) {
			throw new NotFoundException(new StringBuilder("No attribute: attr=").append(type.toString()).append(" elem=").append(this.getNodeInfo()).toString());
		}
		return result;
	}

	// Only anchors carry tag-specific info: their resolved, lower-cased href
	private String getTagInfo(final String url, final Element elem) throws NotFoundException {
		final String tag = this._attrs.get(CompareTypes.TAG.toString());
		if (tag != null && tag.equals("a")) {
			try {
				final String uhref = AttributeReader.getAttribute(elem, "href");
				return UrlMatcher.resolveUrl(url, uhref).toLowerCase();
			}
			catch (NotFoundException e) {
			}
			catch (MalformedURLException e2) {
			}
		}
		throw new NotFoundException("No unique tag-specific info");
	}

	public ElemInfo(final String browserUrl, final Element elem, final String xpath, final boolean doGetTagInfo, final String frameId) {
		this(browserUrl, elem, xpath, doGetTagInfo, null, frameId);
	}

	public ElemInfo(final String browserUrl, final Element elem, final String xpath, final boolean doGetTagInfo, final List<String> compares, final String frameId) {
		this._attrs = new HashMap<String, String>();
		// _isCompareSpecified is true only when the caller passes its own compare list.
		this._compares = EventableConfig.DEFAULT_COMPARES;
		this._isCompareSpecified = false;
		if (compares != null) {
			this._compares = compares;
			this._isCompareSpecified = true;
		}
		this._attrs.put(CompareTypes.BROWSERURL.toString(), browserUrl);
		if (elem != null) {
			// Entries put after initNodeInfo (document URL, tag, info, xpath, frame) replace any
			// element attribute stored under the same key.
			this.initNodeInfo(elem);
			try {
				this._attrs.put(CompareTypes.DOCURL.toString(), elem.getOwnerDocument().getDocumentURI());
			}
			catch (AbstractMethodError e3) {
			}
			this._attrs.put(CompareTypes.TAG.toString(), elem.getTagName().toLowerCase());
			if (doGetTagInfo && this._compares.contains(CompareTypes.INFO.toString())) {
				try {
					final String tagInfo = this.getTagInfo(browserUrl, elem);
					this._attrs.put(CompareTypes.INFO.toString(), tagInfo);
				}
				catch (NotFoundException e4) {}
			}
		}
		if (xpath != null) {
			this._attrs.put(CompareTypes.XPATH.toString(), xpath);
		}
		if (frameId != null) {
			this._attrs.put(CompareTypes.FRAME.toString(), frameId);
		}
		// Must run last, after every attribute is in place, because the hash is fixed for the
		// object's lifetime and later map changes would not be reflected.
		this._hashCode = this.getHashCode();
	}
}
