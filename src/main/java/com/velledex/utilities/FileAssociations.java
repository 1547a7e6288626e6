/*
 * Maps program executables to regular-expression fragments for file extensions. It builds a
 * command line that opens a given file with the first program whose fragment matches the file
 * name. The lookup walks the shared map, stops at the first hit, and throws NotFoundException when
 * nothing matches.
 */
package com.velledex.utilities;

import com.velledex.utilities.exceptions.NotFoundException;

import app.util.text.TextBuilders;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FileAssociations
{
    /**
     * A public, mutable double-brace HashMap whose values are regex fragments, not literal
     * extensions: "doc.?" accepts doc, docx and docm, and the dot stands for any one character.
     */
    public static final Map<String, String[]> programExtensions = new HashMap<String, String[]>()
                                                               {
                                                                   {
                                                                       put("winword.exe", new String[]
                                                                       { "doc.?", "dot" });
                                                                       put("excel.exe", new String[]
                                                                       { "xls.?", "xl.?" });
                                                                       put("powerpnt.exe", new String[]
                                                                       { "ppt.?", "pps.?", "pot.?" });
                                                                       put("visio.exe", new String[]
                                                                       { "vsd", "vdx", "vss", "vsx", "vst", "vtx", "vsw" });
                                                                       put("infopath.exe", new String[]
                                                                       { "xml" });
                                                                   }
                                                               };

    public static String getOpenCommand(String filename) throws NotFoundException
    {
        String matchingProgram = null;

        // HashMap iteration order is not fixed, so if patterns of two programs both fit a name,
        // the winner can vary; the labeled break leaves both loops at the first hit.
        matchLoop: for (String program : programExtensions.keySet())
        {
            String[] extensions = programExtensions.get(program);
            // Skips any program whose entry maps to null.
            if (extensions == null)
                continue;
            for (String extension : extensions)
            {
                // matches requires the whole name to fit, so "report.xlsx" fits ".*\.xls.?$". Case
                // counts, so "REPORT.XLSX" finds no program.
                if (filename.matches(".*\\." + extension + "$"))
                {
                    matchingProgram = program;
                    break matchLoop;
                }
            }
        }

        if (matchingProgram == null)
        {
            throw new NotFoundException(TextBuilders.concatTwo("No program associated with file: ", filename));
        }

        if (matchingProgram.equals("excel.exe"))
        {
            // For excel.exe the file name follows the /MOBO_XLS_URL= switch without quotes; every
            // other program gets the name wrapped in double quotes.
            return TextBuilders.concatThreeStrings(matchingProgram, " /MOBO_XLS_URL=", filename);
        }

        return TextBuilders.concatFourStrings(matchingProgram, " \"", filename, "\"");

    }
}
