/*
 * Contract for a store of UsageRecord rows, queried by numeric start and end bounds, by key name
 * and by type, with counts, sums, minimum and maximum over ranges, insertion and maintenance.
 * RepositoriesImpl serves both user and monthly statistics through it.
 */
package app.client;

import usage.stats.UsageRecord;

import java.sql.SQLException;
import java.util.List;

public interface MailStore {

   long countRange(long rangeStart, long rangeEnd) throws SQLException;

   String keyOf(long id);

    List<UsageRecord> listRange(long rangeStart, long rangeEnd) throws SQLException;

   /**
    * count, isEmpty, keyOf and keyString declare no checked exception, unlike the query methods,
    * so implementations must deal with database errors inside them.
    */
   long count();

    List<UsageRecord> listAll() throws SQLException;

    boolean isEmpty();

    long sumRange(long rangeStart, long rangeEnd) throws SQLException;

    int indexOf(UsageRecord uid) throws SQLException;

    List<UsageRecord> listByKeyRange(String keyName, long rangeStart, long rangeEnd) throws SQLException;


    boolean exists(String keyName) throws SQLException;

    List<UsageRecord> listBetween(long rangeStart, long rangeEnd) throws SQLException;


    List<UsageRecord> listByName(String keyName, long rangeStart) throws SQLException;

    long maxRange(long rangeStart, long rangeEnd) throws SQLException;

    UsageRecord insertRecord(UsageRecord record) throws SQLException;

    List<UsageRecord> listFiltered(String keyName, String type, long rangeStart, long rangeEnd) throws SQLException;

    long minRange(long rangeStart, long rangeEnd) throws SQLException;

   String keyString(UsageRecord uid);

    void vacuum() throws SQLException;

    void reset() throws SQLException;

    long sumAll(long rangeStart, long rangeEnd) throws SQLException;
}
