package agent.console;

/**
 * Empty interface that declares no methods, so implementing it adds no behaviour.
 */
public interface ServiceHost
{
}
