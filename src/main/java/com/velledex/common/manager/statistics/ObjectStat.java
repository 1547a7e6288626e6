/*
 * StatKey for a single fetched object, identified transiently by its handle and persistently by
 * its url; ClientStatistics counts results keyed by it as objects.
 */
package com.velledex.common.manager.statistics;

public class ObjectStat extends StatKey {

    private Long hInternetHandle = null;

    public ObjectStat() {
    }

    public ObjectStat(Long hInternetHandle) {
        super();
        this.hInternetHandle = hInternetHandle;
    }

    public Long getHInternetHandle() {
        return hInternetHandle;
    }

    @Override
    public String getPersistentKey() {
        String url = getUrl();

        // The key is the Class.toString form, "class " plus the fully qualified name, then "-" and
        // the url; a null url throws AssertionError instead.
        if (url != null)
            return ObjectStat.class + "-" + getUrl();

        throw new AssertionError("Url is null for hInternetHandle: " + getHInternetHandle());
    }

    @Override
    public String getTransientKey() {
        return ObjectStat.class + "-" + hInternetHandle;
    }
}
