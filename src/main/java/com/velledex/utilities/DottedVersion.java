/*
 * Parses a dot-separated version string into a list of integers, decides whether one version is
 * newer than another, and prints the list back in dotted form. Because it extends ArrayList,
 * callers can also read and change the parts through ordinary list methods.
 */
package com.velledex.utilities;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

public class DottedVersion extends ArrayList<Integer>
{
    private static final long serialVersionUID = -8603008314274703629L;

    public DottedVersion(String version) throws ParseException
    {
        super();

        // String.split drops trailing empty parts but keeps leading and inner ones, so "1..2"
        // becomes [1, 0, 2], ".5" becomes [0, 5] and "1.2." becomes [1, 2].
        String[] parts = version.split("\\.");
        for (int i = 0; i < parts.length; ++i)
        {
            if (parts[i].length() == 0)
            {
                add(0);
            }
            else
            {
                try
                {
                    add(Integer.parseInt(parts[i]));
                }
                catch (NumberFormatException e)
                {
                    // The ParseException offset is the index of the bad part, not a character
                    // position: "1.x" fails with offset 1.
                    throw new ParseException("Bad version part: " + parts[i], i);
                }
            }
        }
    }

    public boolean isNewer(DottedVersion other)
    {
        try
        {
            int maxlen = Math.max(size(), other.size());
            for (int i = 0; i < maxlen; ++i)
            {
                // Once the shorter list runs out, get throws IndexOutOfBoundsException and the
                // catch decides by length alone: "1.2.1" against "1.2" returns true, and "1.2"
                // against "1.2.1" returns false.
                if (get(i) > other.get(i))
                    return true;
                if (get(i) < other.get(i))
                    return false;
            }
            // Reached only when both lists have the same size and every part is equal.
            return false; // Same.
        }
        catch (IndexOutOfBoundsException e)
        {
            return size() > other.size();
        }
    }

    @Override
    public String toString()
    {
        // An empty list prints as "".
        StringBuilder sb = new StringBuilder();
        Iterator<Integer> iter = iterator();
        while (iter.hasNext())
        {
            sb.append(iter.next());
            if (iter.hasNext())
                sb.append(".");
        }
        return sb.toString();
    }
}
