/*
 * Chooses a path that does not name an existing file: the given path when free, otherwise the
 * first free numbered variant, built by NumberedName as stem[index].suffix. Only existence is
 * checked, and no file is created.
 */
package app.preferences;

import com.velledex.utilities.exceptions.AlreadyExistsException;

import java.io.File;

/**
 * Returns an instance of the file holder with earliest numbered instance of filename
 */
public class UniqueFile {

    public final String path;


    public UniqueFile(String filePath) throws AlreadyExistsException {

        String[] parts = null;
        File holder = new File(filePath);

        // The split uses the last dot in the whole path, not only in the name; with no dot the
        // suffix stays null and no extension is added.
        int dot = filePath.lastIndexOf('.');
        if (dot == -1) {
            parts = new String[2];
            parts[0] = filePath;
        } else {
            try {
                parts = new String[2];
                parts[0] = filePath.substring(0, dot);
                parts[1] = filePath.substring(dot + 1);
            } catch (IndexOutOfBoundsException e) {
                parts = null;
            }
        }

        // A missing path or a directory counts as free; with "report.txt" taken, the candidates
        // are "report[1].txt", "report[2].txt" and so on, up to index 999.
        if (holder.exists() == true && holder.isFile() == true && parts != null) {
            for (int fileIndex = 1; fileIndex < 1000; fileIndex++) {
                holder = new File(new UniqueFile.NumberedName(parts, fileIndex).toString());
                if (holder.exists() == false) {
                    break;
                }
            }
        }

        // An existing file here means indexes 1 to 999 were all taken.
        if (holder.exists() == true && holder.isFile() == true) {
            throw new AlreadyExistsException("Unable to construct unique filename for " + filePath);
        }

        path = holder.toString();
    }

    /**
     * Returns the filePath of this file holder
     */
    @Override
    public String toString() {
        return path;
    }

    public static class NumberedName {

        public final String value;


        public NumberedName(String[] nameToPartsMap, int fileIndex) {
            // An empty suffix still gets its dot, so "notes." becomes "notes[1]."; a null suffix
            // adds nothing, so "notes" becomes "notes[1]".
            value = new StringBuilder().append(nameToPartsMap[0]).append("[").append(String.valueOf(fileIndex)).append("]")
                    .append(
                            nameToPartsMap[1] == null ? "" : new StringBuilder(".").append(nameToPartsMap[1]).toString()
                    ).toString();
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
