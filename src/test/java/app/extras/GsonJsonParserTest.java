package app.extras;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class GsonJsonParserTest {

    /** A JSON array read as a linked list keeps the array's order, as getList does. */
    @Test
    public void linkedListKeepsArrayOrder() {
        GsonJsonParser parser = new GsonJsonParser();
        assertEquals(Arrays.asList("a", "b", "c"), parser.getLinkedList("[\"a\",\"b\",\"c\"]", String.class));
    }
}
