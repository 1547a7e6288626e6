/*
 * Scans an app folder at construction and records the response-header files whose request-URL line
 * matches a prefix. It then serves as a FilenameFilter that accepts only the recorded files.
 * DirectoryLister walks the folder with a ResponseHeaderFilter, which calls hasResponseHeader and
 * fills entries. Any failure during the walk sets entries to null, and from then on accept rejects
 * every name.
 */
package datausage.store;

import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;

import app.agent.CacheExecutor;
import app.cache.files.DirectoryLister;
import app.cache.files.ReaderOpener;
import app.preferences.FileUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class ResponseHeaderCache implements FilenameFilter {
    /**
     * The logger is named after CacheExecutor, so this class's output appears under that name.
     */
    public static final Logger log = MoboLogger.INSTANCE.getLogger(CacheExecutor.class.getName());
    /**
     * Keys are file names without their extension. Values are always true, so only the presence of
     * a key matters.
     */
    public Map<String, Boolean> entries = new HashMap<>();

    public ResponseHeaderCache(String prefix, File appFolder, ReaderOpener readerOpener){
        try {
            DirectoryLister dl = new DirectoryLister(appFolder, readerOpener);
            dl.listFiles(new ResponseHeaderFilter(this, prefix));
        }catch (Exception e){
            entries = null;
        }
    }

    public static boolean hasResponseHeader(ResponseHeaderCache cache, File inputFile, String url){
        boolean hasHeader = false;
        try {
            // consolidated regex to not open multiple readers
            FileUtils.RegexLineReader reg = new FileUtils.RegexLineReader(new FileReader(inputFile),
                    "^" + HttpHeaders.HttpHeaderType.MOBO_REQUEST_URL + ": " + url);
            // A null pattern counts as no header, as does a read that finds no line.
            if (reg.pattern != null && reg.readLine() != null) {
                hasHeader = true;
            }
            reg.close();
        }  catch (Exception ie) {
            // Any failure, including a file that cannot be opened, is logged and the method
            // returns false.
            log.error(ie.toString(), ie);
        }
        return hasHeader;
    }

    @Override
    public boolean accept(File dir, String name) {
        if(entries == null || !name.toLowerCase().endsWith("responseheaders".toLowerCase())){
            return false;
        }
        String realName;
        // Only the last extension is stripped, so "x.y.responseheaders" gives the key "x.y". A
        // name with no dot looks up the empty string.
        int pos = name.lastIndexOf('.');
        if(pos != -1){
            realName = name.substring(0, pos);
        }else {
            realName = "";
        }
        return entries.containsKey(realName);
    }
}
