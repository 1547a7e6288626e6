package agent.commands;

/**
 * A marker interface to pass to delegates that implement various stores and other 
 * capabilities that the TaskHost must implement.
 *
 */
public interface TaskHost {
}
