/*
 * Groups cache files by base name while a directory lister walks an account's cache directory, for
 * use by purgeByPattern. Each regular file whose base name is in keys is appended to that key's
 * list in the caller's filesByKey map, and a map file also brings in the file it references if
 * that file exists. purgeByPattern then passes each list to deleteFiles.
 */
package app.agent;

import com.velledex.utilities.exceptions.NotFoundException;

import app.cache.CacheMapFile;
import app.preferences.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CacheFileCollector
    implements FileFilter
{

    public final List keys;
    public final Map filesByKey;
    public final File dir;

    public CacheFileCollector(BaseCacheUsage owner, List keys, Map allFiles, File dir)
    {
        this.keys = keys;
        this.filesByKey = allFiles;
        this.dir = dir;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean accept(File file)
    {
        if (file.isFile()) {
            // Grab all the files for this key
            String lk = FileUtils.getBaseName(file);
            boolean contains = false;

            // With null keys no file matches, so nothing is collected.
            if (keys != null) {
                Iterator it = keys.iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    if (key.equals(lk)) {
                        contains = true;
                        break;
                    }
                }
            }

            if (contains) {
                List list = (List) filesByKey.get(lk);

                // The first file of a key starts a new list, which is stored by the put below;
                // later files of the same key are appended to it.
                if (list == null) {
                    list = new LinkedList();
                }

                list.add(file);

                // For a map file, also collect the file it names
                try {
                    String ext = FileUtils.getExtension(file.getName());
                    if (ext.equalsIgnoreCase("responsemapfile")) {
                        // The referenced file is resolved relative to dir, not to the map file's
                        // own directory.
                        CacheMapFile mapFile = new CacheMapFile(lk, dir.toString());
                        File cf = new File(dir, mapFile.readReference());
                        if (cf.exists()) {
                            list.add(cf);
                        }
                    }
                } catch (NotFoundException e) {
                    // NoOp
                }

                filesByKey.put(lk, list);
            }
        }

        // Returning false means the lister gathers nothing itself; the only result is what was
        // added to filesByKey.
        return false;
    }
}
