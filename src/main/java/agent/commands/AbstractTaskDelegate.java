/*
 * Base class for task delegates that holds the shared collaborators the task processor assigns to
 * each delegate before it is configured and run.
 */
package agent.commands;

import app.agent.CacheStore;
import app.cache.files.ReaderOpener;
import data.node.JsonParser;

public abstract class AbstractTaskDelegate implements TaskDelegate {

    public TaskAgent taskAgent;
    public TaskHost taskHost;
    public ReaderOpener settingsStore;
    public JsonParser settingsReader;
    public CacheStore accountCache;
}
