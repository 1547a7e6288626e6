package app.preferences;

/**
 * For converting an object from one type to another.
 */
public interface Transformer<Input, Result> {

    /**
     * Converts one input into one result.
     */
    Result func(Input input);

}
