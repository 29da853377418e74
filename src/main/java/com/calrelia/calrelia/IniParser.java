/*
 * Splits INI-style text into an ordered list of sections, each mapping its keys to values. A
 * section joins the list when the next header or the end of the text is reached.
 */
package com.calrelia.calrelia;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class IniParser
{
    public static class Section
    {
        String name;
        HashMap entries;
    }

    public static ArrayList parseSections(String ini)
    {
        ArrayList result = new ArrayList();
        Section current = null;

        // Trimming each line also strips the '\r' of CRLF line ends.
        String lines[] = ini.split("\n");

        for (String line : lines)
        {
            line = line.trim();

            if (line.equals(""))
                continue;

            int i1 = line.indexOf("[");

            // A line whose first ']' follows its first '[' starts a new section named by the text
            // between them.
            if (i1 != -1)
            {
                int i2 = line.indexOf("]");

                // Any line whose ']' comes after its '[' is a header, so "k=[v]" starts a section
                // named "v".
                if (i2 > i1)
                {
                    if (current != null)
                        result.add(current);

                    current = new Section();
                    current.name = line.substring(i1+1, i2);
                    current.entries = new HashMap();
                    continue;
                }
            }

            // Splits at the first '=' with no further trimming: "a = b" gives key "a " and value "
            // b". Pairs before any header are dropped, and a repeated key keeps its last value.
            i1 = line.indexOf("=");

            if (i1 != -1)
                if (current != null)
                    current.entries.put(line.substring(0, i1), line.substring(i1+1));
        }

        if (current != null)
            result.add(current);

        return result;
    }
}
