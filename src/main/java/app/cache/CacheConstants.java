/*
 * Holds shared cache constants: file-name suffixes, and the internal host name built from the
 * product host name, with a URL regex prefix for it over http or https.
 */
package app.cache;

import com.velledex.common.manager.ProductInfo;

import app.util.text.TextBuilders;

public class CacheConstants {
    public final static String[] SUFFIXES = { "bdy", "reqhdr", "hdr", "body", "requestheaders", "responseheaders", "responsemapfile" };

    /**
     * For a host name of example, this yields internal-handler.example.com.
     */
    public final static String INTERNAL_HOST = TextBuilders.newStringBuilder("internal-handler.").append(ProductInfo.INSTANCE.getHostName()).append(".com").toString();
    public final static String INTERNAL_URL_PATTERN = TextBuilders.concatTwo("https?://", INTERNAL_HOST);

}
