package app.cache.config;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class resolves the filename for the given url or response, from the Content-Disposition
 * header or from the last segment of the url path.
 */
public class FileNameResolver {


    //object fields ------------------------------------------------------------------------------


    public final String url;
    public final HttpResponse response;


    //constructors ------------------------------------------------------------------------------


    public FileNameResolver(String url, HttpResponse response) throws ParseException {
        this.url = url;
        this.response = response;
    }


    //public methods ----------------------------------------------------------------------------


    /**
     * Resolve the filename from all of the ways it can be configured. Throws a NotFoundException
     * if no method found and no method configured.
     */
    public String resolveFileName(boolean useContentDisposition, boolean useUrl) throws NotFoundException {
        // Tries the header first when allowed and falls back to the url only if the header yields
        // nothing; with both off it always throws.
        if(useContentDisposition) {
            try {
                return getFileNameFromHeader();
            } catch(NotFoundException e) {
                //Fall through
                if(useUrl) {
                    return getFileNameFromUrl();
                }
            }
        } else {
            if(useUrl) {
                return getFileNameFromUrl();
            }
        }
        throw new NotFoundException("No method to find filename given");
    }


    /**
     * Resolve the filename from the content-disposition header. Throws a NotFoundException if
     * the header isn't present or holds no filename.
     */
    public final String getFileNameFromHeader() throws NotFoundException {
        // The header must be present by value before its full header line is read.
        if(response != null && response.getHeaders() != null && response.getHeaders().getValue(HttpHeaders.HttpHeaderType.CONTENT_DISPOSITION) != null) {
            String contentDisposition = response.getHeaders().getHeaderLine(HttpHeaders.HttpHeaderType.CONTENT_DISPOSITION);
            if(contentDisposition == null)
                throw new NotFoundException("No Content-Disposition hdr present");
            //"attachment; filename=genome.jpeg; size=..., creation-date=..., modification-date=..., read-date=..."
            Matcher matcher = Pattern.compile("(?si)Content-Disposition: attachment;\\s*filename=\"?((?<=\")[^\"\r]+|[^\";\r]+)\"?.*").matcher(contentDisposition);
            if(matcher.matches()) {
                // The last group is the only one, the filename.
                return matcher.group(matcher.groupCount());
            } else {
                throw new NotFoundException("No filename in header: " + contentDisposition);
            }
        } else {
            throw new NotFoundException("No Content-Disposition header");
        }
    }


    /**
     * Resolve the filename from the last segment of the url path. Throws a NotFoundException if
     * the url can't be parsed or has no filename.
     */
    public final String getFileNameFromUrl() throws NotFoundException {  
        String filename = null;
        try {
            URL urlObj = new URL(url);
            String file = urlObj.getPath();
            // For path "/dir/report.pdf" this gives "report.pdf"; a path ending in "/" gives an
            // empty name.
            filename = file.lastIndexOf("/") != -1 ? file.substring(file.lastIndexOf("/") + 1) : file;
            // Thrown inside the try but not caught there, since only MalformedURLException is
            // handled.
            if(filename.length() == 0)
                throw new NotFoundException("No filename present in url: " + url);
        } catch(MalformedURLException e) {
            throw new NotFoundException("Unable to parse url: " + url, e);
        }
        return filename;
    }

}
