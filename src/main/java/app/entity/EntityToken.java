package app.entity;

/**
 * Token holding the state of a persistent entity.
 */
public interface EntityToken {

}
