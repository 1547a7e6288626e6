/*
 * Runnable that completes one held DNS answer. It removes the pending message stored under a query
 * key, uses the message's header id to take the matching client request, restores the client's
 * transaction id, optionally rewrites answer TTLs, and sends the wire bytes back through the
 * router. Whether or not anything was pending, it finally tells the domain filter to allow the
 * host for that key.
 */
package app.dns;

import app.dns.heartbeat.PendingRequests;
import app.util.text.TextBuilders;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

public class DnsResponseSender implements Runnable {
    public final DnsRouter service;
    public final String queryKey;
    public final boolean filterRecords;
    public DnsResponseSender(DnsRouter service, String key, boolean filterRecords) {
        this.service = service;
        queryKey = key;
        this.filterRecords = filterRecords;
    }

    @Override
    public void run() {
        final DnsRouter service = this.service;
        String queryKey = this.queryKey;
        boolean filterRecords = this.filterRecords;

        Message msg = null;
        // The message is removed while holding pendingLock, so a later run for the same key finds
        // null and sends nothing.
        synchronized (service.pendingLock) {
            msg = service.pendingMessages.remove(queryKey);
        }

        if (msg != null) {
            int requestId = msg.getHeader().getID();
            // take is given the id the message carries now; a null result skips sending, but the
            // host is still allowed below.
            PendingRequests.Request request = service.dnsMap.take(requestId);
            if (request != null) {

                // restore the client's original transaction id
                msg.getHeader().setID(request.transactionId);
                // rewrite the TTL of allowed address records
                if (filterRecords) {
                    // The records are read as an array first, so removing and re-adding them
                    // inside the loop does not disturb the iteration.
                    Record[] recordArray = msg.getSectionArray(Section.ANSWER);
                    if (recordArray != null) {
                        for (Record r : recordArray) {
                            DnsRouter.LOG.warn(TextBuilders.newStringBuilder("allowing: ").append(r.getName().toString(true)).append(" old TTL=").append(r.getTTL()).append(" new TTL=").append(service.domainFilter.temporaryTtl).toString());
                            // Only A and AAAA records get the filter's temporary TTL; other
                            // records are logged but left as they are. Each rewritten record is
                            // removed and a new one added, so rewritten records end up at the end
                            // of the answer section.
                            if (r instanceof ARecord) {
                                ARecord aRecord = (ARecord) r;
                                ARecord modifiedRecord = new ARecord(r.getName(), r.getDClass(), service.domainFilter.temporaryTtl, aRecord.getAddress());
                                msg.removeRecord(r, Section.ANSWER);
                                msg.addRecord(modifiedRecord, Section.ANSWER);
                            } else if (r instanceof AAAARecord) {
                                AAAARecord aaaaRecord = (AAAARecord) r;
                                AAAARecord modifiedRecord = new AAAARecord(r.getName(), r.getDClass(), service.domainFilter.temporaryTtl, aaaaRecord.getAddress());
                                msg.removeRecord(r, Section.ANSWER);
                                msg.addRecord(modifiedRecord, Section.ANSWER);
                            }
                        }
                    }
                }

                service.sendResponse(request, msg.toWire());
            }
        }

        // This runs even when no message or request was found for the key.
        service.domainFilter.allowHost(queryKey);
    }
}
