/*
 * Builds request-specific crawl sequences from templates: each configured ParsedRequestValue
 * extracts a named value from an HTTP request, and those values replace %%name%% placeholders in
 * each sequence's start URL and in its actions' selectors and xpaths. Sequences with a blank start
 * URL or an unresolved placeholder are skipped, while an action whose template fails is dropped on
 * its own. validate delegates to each variable definition.
 */
package com.velledex.common.config;

import com.velledex.common.config.WriteRequestConfig.ParsedRequestValue;
import com.velledex.common.crawl.CrawlPlan;
import com.velledex.common.crawl.CrawlPlan.CrawlSequence;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpRequest;

import app.cache.CachedBody;
import app.preferences.StringUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableParserConfig implements MoboConfigBase {
	private static final long serialVersionUID = 6271807399273149521L;

	/**
	 * Only String results are kept; a variable whose parse throws NotFoundException is skipped,
	 * and the returned map cannot be modified.
	 */
	public static Map<String, String> extractStringVariableValues(Iterable<ParsedRequestValue> variableConfigs, String requestAgentLabel, HttpRequest request, int sequenceNumber) {
		Map<String, String> vars = new HashMap<String, String>();
		for (ParsedRequestValue var: variableConfigs) {
			String varName = var.getName();
			try {
				Object val = var.parse(requestAgentLabel, request, sequenceNumber);
				if (val instanceof String) {
					vars.put(varName, (String) val);
				}
				// A CachedBody result is not kept, so its data file is released at once.
				if (val instanceof CachedBody) {
					((CachedBody) val).releaseDataFile();
				}
			} catch (NotFoundException e) {
			}
		}
		vars = Collections.unmodifiableMap(vars);
		return vars;
	}

	/**
	 * Placeholders for names missing from vars survive the loop and trigger the NotFoundException
	 * below; null values become empty strings.
	 */
	public static String replaceVars(String url, Map<String, String> vars) throws NotFoundException {
		if (url == null) {
			url = "";
		}

		StringBuilder b = new StringBuilder();

		for (Map.Entry<String, String> e: vars.entrySet()) {
			String varName = e.getKey();
			String varValue = e.getValue();

			if (varValue == null) {
				varValue = "";
			}

			url = url.replaceAll("%%" + varName + "%%", Matcher.quoteReplacement(varValue));
		}

		Pattern p = Pattern.compile(".*%%(.*)%%.*");

		Matcher m = p.matcher(url);

		// With greedy groups, "a%%x%%b%%y%%c" reports "y", the last enclosed name, in the message
		// "Defined variable not assigned a value: y".
		if (m.matches()) {
			String varName = m.group(1);

			String msg = b.append("Defined variable not assigned a value: ").append(varName).toString();
			b.setLength(0);

			throw new NotFoundException(msg);
		}

		return url;
	}

	private boolean broadcastSync = true;
	private static final String DELIM = "%%";
	private CrawlPlan.CrawlSequence[] sequences;
	private ParsedRequestValue[] vars;

	public CrawlSequence[] getSequences() {
		return sequences;
	}

	public ParsedRequestValue[] getVars() {
		return vars;
	}

	public boolean isBroadcastSync() {
		return broadcastSync;
	}

	public List<CrawlSequence> parseSequences(String requestAgentLabel, String requestUrl, String method, byte[] body, int sequenceNumber) throws ParseException {
		HttpRequest request = new HttpRequest(requestAgentLabel, requestUrl, method, body);
		// Wraps the raw request parts in an HttpRequest and delegates to the overload.
		return parseSequences(requestUrl, request, sequenceNumber);
	}

	public void setBroadcastSync(boolean broadcastSync) {
		this.broadcastSync = broadcastSync;
	}

	public void setSequences(CrawlPlan.CrawlSequence[] sequences) {
		this.sequences = sequences;
	}

	public void setVars(ParsedRequestValue[] vars) {
		// The array is copied, so later changes to the caller's array do not affect this config.
		this.vars = vars.clone();
	}

	@Override
	public void validate() throws IllegalArgumentException {
		if (vars != null) {
			for (ParsedRequestValue v: vars) {
				v.validate();
			}
		}
	}

	public List<CrawlSequence> parseSequences(String requestAgentLabel, HttpRequest request, int sequenceNumber) throws ParseException {
		// Either part missing yields an empty list rather than null.
		if (vars == null || sequences == null) {
			return new ArrayList<CrawlSequence>(0);
		}

		List<CrawlSequence> result = new ArrayList<CrawlSequence>(vars.length);

		Map<String, String> varsMap = extractStringVariableValues(Arrays.asList(vars), requestAgentLabel, request, sequenceNumber);
		// With no variables extracted, no sequence is produced, even one whose URL has no
		// placeholders.
		if (varsMap.size() < 1) {
			System.err.println("No variable definitions extractable from request.");
			return new ArrayList<CrawlSequence>(0);
		}

		for (CrawlSequence seq: sequences) {
			String originalUrl = seq.getStartUrl();
			if (originalUrl == null) {
				originalUrl = "";
			}
			originalUrl = originalUrl.trim();

			if (StringUtils.isNullOrEmpty(originalUrl)) {
				System.err.println("A sequence was specified with no startUrl.");
				continue;
			}

			try {
				originalUrl = replaceVars(originalUrl, varsMap);
			} catch (NotFoundException e1) {
				System.err.println("startUrl variable template not completely substituted: " + originalUrl);
				continue;
			}

			// replaceVars only catches paired markers, so a single leftover "%%", as in "a%%b", is
			// caught here and aborts the whole call with its index, 1 in that example.
			int badCharIndex = originalUrl.indexOf(DELIM);
			if (badCharIndex != -1) {
				throw new ParseException(originalUrl, badCharIndex);
			}

			CrawlPlan.CrawlAction[] actions = seq.getActions();
			if (actions == null) {
				actions = new CrawlPlan.CrawlAction[0];
			}

			List<CrawlPlan.CrawlAction> actionList = new ArrayList<CrawlPlan.CrawlAction>(actions.length);
			for (CrawlPlan.CrawlAction a: actions) {
				CrawlPlan.CrawlAction act = null;

				try {
					act = new CrawlPlan.CrawlAction();
					// replaceVars turns a null selector or xpath into "", so copied actions hold
					// empty strings rather than null.
					act.setSelector(replaceVars(a.getSelector(), varsMap));
					act.setXpath(replaceVars(a.getXpath(), varsMap));
					act.setEvents(a.getEvents());
					actionList.add(act);
				} catch (NotFoundException e) {
					System.err.println(new StringBuilder().append("Crawl action template not completely substituted: ").append(e.getMessage()).toString());
					continue;
				}
			}

			// Built with the template's actions and then given the substituted list on the next
			// line.
			CrawlSequence onSeq = new CrawlSequence(originalUrl, seq.getPostData(), seq.getHeaders(), seq.getActions());
			onSeq.setActions(actionList.toArray(new CrawlPlan.CrawlAction[] {}));

			result.add(onSeq);
		}

		return result;
	}

}
