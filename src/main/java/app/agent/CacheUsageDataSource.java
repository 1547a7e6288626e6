/*
 * Wraps a configured account file store so that each call opens the database, runs one store
 * operation or one SQL read, and then checks the database again. The public dataSource field is
 * the only shared state, and it must be set before any call. Every method except begin and end
 * first checks the field and throws IllegalStateException while it is null. The field is cast to
 * AccountFileStore for data operations and to BaseDao for opening and checking, so it must support
 * both or the cast throws ClassCastException.
 */
package app.agent;

import app.usage.cache.key.FileKey;
import app.client.SqliteDatabase;
import app.client.Table;
import app.cache.sqlstore.AccountFileStore;
import app.cache.sqlstore.BaseDao;
import app.cache.sqlstore.IntValueMapper;
import app.cache.sqlstore.LongValueMapper;
import app.cache.sqlstore.UsageTotalMapper;

import java.sql.SQLException;
import java.util.List;

public class CacheUsageDataSource {
   
   /**
    * Assigned from outside the class. Its runtime type decides whether the casts in every method
    * succeed.
    */
   public Table dataSource;

   public void saveEntry(int accountUid, FileKey fileKey) throws SQLException {
      if(this.dataSource == null) {
         throw new IllegalStateException("CacheUsageDataSource not configured");
      } else {
         try {
            // begin sits inside the try, so end still runs if opening the database throws.
            this.begin();
            ((AccountFileStore)this.dataSource).updateFile(accountUid, fileKey);
         } finally {
            this.end();
         }

      }
   }

   public void reset() throws SQLException {
      if(this.dataSource == null) {
         throw new IllegalStateException("CacheUsageDataSource not configured");
      } else {
         try {
            this.begin();
            ((AccountFileStore)this.dataSource).updateAnalyzeSetting(null);
         } finally {
            this.end();
         }

      }
   }

   /**
    * Called from the finally block of each wrapped operation, so checkDatabase runs after
    * successes and failures alike.
    */
   public void end() {
      if(this.dataSource == null) {
         throw new IllegalStateException("CacheUsageDataSource not configured");
      } else {
         ((BaseDao)this.dataSource).checkDatabase();
      }
   }

   public Integer getAnalyzeSetting() throws SQLException {
      if(this.dataSource == null) {
         throw new IllegalStateException("CacheUsageDataSource not configured");
      } else {
         try {
            this.begin();
            AccountFileStore store = (AccountFileStore)this.dataSource;
            // Reads the current_account_analyze row from the settings table through the store's
            // database, using an IntValueMapper built on the same store.
            return ((SqliteDatabase)store.database).queryFirst("select value from settings where setting = ?", new String[]{"current_account_analyze"}, new IntValueMapper(store), false);
         } finally {
            this.end();
         }
      }
   }

   public int getEntryCount(int accountUid) throws SQLException {
      if(this.dataSource == null) {
         throw new IllegalStateException("CacheUsageDataSource not configured");
      } 
      try {
         this.begin();
         return ((AccountFileStore)this.dataSource).getFileCount(accountUid);
      } finally {
         this.end();
      }
   }

   public long getLastConsistencyCheckTime() throws SQLException {
      if(this.dataSource == null) {
         throw new IllegalStateException("CacheUsageDataSource not configured");
      } 

      try {
         this.begin();
         AccountFileStore store = (AccountFileStore)this.dataSource;
         // The long result is unboxed from queryFirst directly, with no null guard.
         return ((SqliteDatabase)store.database).queryFirst("select value from settings where setting = ?", new String[]{"last_consistency_check_time"}, new LongValueMapper(store), false).longValue();
      } finally {
         this.end();
      }

   }

   public FileKey findEntry(int accountUid, String fileName) throws SQLException {
      if(this.dataSource == null) {
         throw new IllegalStateException("CacheUsageDataSource not configured");
      } 
      try {
         this.begin();
         return ((AccountFileStore)this.dataSource).getFile(accountUid, fileName);
      } finally {
         this.end();
      }
      
   }

   public long getTotalUsage(int accountUid) throws SQLException {
      if(this.dataSource == null) {
         throw new IllegalStateException("CacheUsageDataSource not configured");
      } 
      try {
         this.begin();
         AccountFileStore store = (AccountFileStore)this.dataSource;
         // Sums file_size for the account in account_sorted_file_list. For example, files of 100
         // and 250 bytes give 350.
         Long v = ((SqliteDatabase)store.database).queryFirst("select sum(file_size) as totalusage from account_sorted_file_list where acct_uid = ? group by acct_uid", new String[]{String.valueOf(accountUid)}, new UsageTotalMapper(store), false);
         // An account with no rows produces no group, so the query yields null, which is reported
         // as 0.
         return v == null? 0L : v.longValue();
      } finally {
         this.end();
      }
   }

   /**
    * Opens the database through BaseDao. Callers pair it with end, as the wrapped methods do.
    */
   public void begin() throws SQLException {
      if(this.dataSource == null) {
         throw new IllegalStateException("CacheUsageDataSource not configured");
      } else {
         ((BaseDao)this.dataSource).openDatabase();
      }
   }

   /**
    * An empty list returns at once without opening the database. A null list throws
    * NullPointerException at isEmpty.
    */
   public void deleteEntries(int accountUid, List<String> fileNames) throws SQLException {
      if(this.dataSource == null) {
         throw new IllegalStateException("CacheUsageDataSource not configured");
      } else if(fileNames.isEmpty()) {
         // nothing to delete
      } else {
         try {
            this.begin();
            ((AccountFileStore)this.dataSource).deleteFiles(accountUid, fileNames);
            // The finally block still runs end after this early return.
            return;
         } finally {
            this.end();
         }

      }
   }

   /**
    * Only hands timestamp to the store's updateLastConsistencyCheckTime between begin and end.
    */
   public void purge(long timestamp) throws SQLException {
      if(this.dataSource == null) {
         throw new IllegalStateException("CacheUsageDataSource not configured");
      } else {
         try {
            this.begin();
            ((AccountFileStore)this.dataSource).updateLastConsistencyCheckTime(timestamp);
         } finally {
            this.end();
         }
      }
   }

}
