/*
 * Declares an empty generic type with five type parameters and no members.
 */
package app.statemachine;

public final class StateMachineDefinition<TContext, TEventAcceptor, TAction, TState, TTransition> {
}
