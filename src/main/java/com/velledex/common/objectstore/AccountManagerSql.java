/*
 * Stores Account records in an SQLite "account" table and answers lookups against it as an
 * AccountManager. Every read builds a SELECT over ACCOUNT_COLUMNS whose WHERE clause filters on
 * the reserved-uid range, the is_template flag or both. It maps rows with the shared rowMapper and
 * closes the data source in a finally block. URL lookups first narrow candidates with a LIKE query
 * on the base domain, then filter in memory by URL prefix or by isMatch. Writes go through
 * buildValueMap and notify the registered listeners once the row has changed, and every database
 * call runs while holding the single lock object.
 */
package com.velledex.common.objectstore;

import com.velledex.common.config.AppConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.manager.servers.ReservedAccount;
import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.NotFoundException;

import agent.accounts.AccountManager;
import agent.accounts.AccountQuery;
import app.account.config.AccountCursorMapper;
import app.account.config.AccountHelper;
import app.database.api.QueryParams;
import app.database.api.RowContext;
import app.entity.EntityListener;
import app.client.SqliteDatabase;
import app.cache.sqlstore.ColumnValueMapper;
import app.cache.sqlstore.EmptyStringArrays;
import app.http.headers.UrlMatcher;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AccountManagerSql implements AccountManager {
   /**
    * Shared zero-length array, used both as the toArray type token and as the empty result;
    * sharing it is harmless because it holds no elements.
    */
   private static final Account[] EMPTY_RESULT;
   /**
    * Largest ReservedAccount uid, floored at 0 by the static block; NON_RESERVED treats every uid
    * from 0 through this value as reserved.
    */
   private static final int MAX_RESERVED_UID;
   /**
    * WHERE fragments built in the static block: NON_RESERVED drops reserved uids, and the two
    * variants below add is_template=0 or is_template=1 to it.
    */
   private static final String NON_RESERVED;
   private static final String NON_RESERVED_NO_TEMPLATES;
   private static final String NON_RESERVED_WITH_TEMPLATES;
   /**
    * Columns read by every SELECT in this class.
    */
   private static final String[] ACCOUNT_COLUMNS;
   /**
    * Cast to SqliteDatabase at every use, so a RowContext of any other type fails with
    * ClassCastException on the first call.
    */
   private final RowContext dataSource;
   private final AccountCursorMapper rowMapper = new AccountCursorMapper();
   /**
    * Lazily filled instances for the reserved uids, guarded by lock; the internal-URL and
    * sync-pending ones exist only in memory, while the non-mobolized one is loaded from or saved
    * to the database.
    */
   private Account internalUrlAccount;
   private Account syncPendingAccount;
   private Account nonMobolizedAccount;
   /**
    * Held around every database call, the cached reserved accounts and the listener list; Java
    * monitors are reentrant, so getNonMobolizedAccount can call other locked methods while holding
    * it.
    */
   private final Object lock = new Object();
   /**
    * Notified under lock in registration order after a successful create, delete or update; a
    * listener that throws stops the remaining listeners and the exception reaches the caller.
    */
   private final List<EntityListener<Account>> listeners = new ArrayList();

   public AccountManagerSql(RowContext dataSource) {
      this.dataSource = dataSource;
   }

   /**
    * Turns an Account into name, type and value entries for insert and update, storing each
    * boolean as 1 or 0.
    */
   private QueryParams buildValueMap(Account account) {
      QueryParams params = new QueryParams();
      String url = account.getUrl();
      params.typeByName.put("url", String.class);
      params.valueByName.put("url", url);
      Integer cacheMax = account.getCacheMax();
      params.typeByName.put("cache_max", Integer.class);
      params.valueByName.put("cache_max", cacheMax);
      Boolean isEnabled = account.isEnabled();
      Integer value;
      // isEnabled is unboxed here, so the account must carry a non-null enabled flag or this line
      // throws NullPointerException.
      if(isEnabled) {
         value = Integer.valueOf(1);
      } else {
         value = Integer.valueOf(0);
      }

      params.typeByName.put("enabled", Integer.class);
      params.valueByName.put("enabled", value);
      value = account.getUid();
      params.typeByName.put("uid", Integer.class);
      params.valueByName.put("uid", value);
      // app_type, like template_uid below, is put in the map only when non-null, so a null leaves
      // the column out of the insert or update; every other column is always present with whatever
      // its getter returns.
      String appType = account.getAppTypeOrNull();
      if(appType != null) {
         params.typeByName.put("app_type", String.class);
         params.valueByName.put("app_type", appType);
      }

      String appTypeForce = account.getAppTypeForce();
      params.typeByName.put("app_type_force", String.class);
      params.valueByName.put("app_type_force", appTypeForce);
      Long longValue = account.getSiteConfigOid();
      params.typeByName.put("site_config_oid", Long.class);
      params.valueByName.put("site_config_oid", longValue);
      longValue = account.getServerOid();
      params.typeByName.put("server_oid", Long.class);
      params.valueByName.put("server_oid", longValue);
      longValue = account.getCacheSize();
      params.typeByName.put("cache_size", Long.class);
      params.valueByName.put("cache_size", longValue);
      if(account.isMmcConfirmedSiteConfig()) {
         value = Integer.valueOf(1);
      } else {
         value = Integer.valueOf(0);
      }

      params.typeByName.put("mmc_confirmed", Integer.class);
      params.valueByName.put("mmc_confirmed", value);
      String siteConfigUrl = account.getSiteConfigUrl();
      params.typeByName.put("site_config_url", String.class);
      params.valueByName.put("site_config_url", siteConfigUrl);
      if(account.isAccountTemplate()) {
         value = Integer.valueOf(1);
      } else {
         value = Integer.valueOf(0);
      }

      params.typeByName.put("is_template", Integer.class);
      params.valueByName.put("is_template", value);
      value = account.getTemplateUidOrNull();
      if(value != null) {
         params.typeByName.put("template_uid", Integer.class);
         params.valueByName.put("template_uid", value);
      }

      if(account.isUrlRegEx()) {
         value = Integer.valueOf(1);
      } else {
         value = Integer.valueOf(0);
      }

      params.typeByName.put("is_url_regex", Integer.class);
      params.valueByName.put("is_url_regex", value);
      return params;
   }

   /**
    * Reads every non-reserved, non-template account. It takes no lock itself; getBy and getAll
    * call it while holding lock.
    */
   private List<Account> getAllNormal() throws ObjectManagerException {
      String sql = app.account.match.AccountMatcher.buildSelectQuery("account", ACCOUNT_COLUMNS, NON_RESERVED_NO_TEMPLATES, null, null, null, null);

      try {
         SqliteDatabase database = (SqliteDatabase)this.dataSource;
         String[] args = EmptyStringArrays.EMPTY;
         AccountCursorMapper mapper = this.rowMapper;
         return database.queryList(sql, args, mapper, false);
      } catch (SQLException e) {
         throw new ObjectManagerException(e);
      } finally {
         // The data source is closed after every query whether or not it succeeded, and a failure
         // while closing is ignored so it cannot replace the result or the exception already
         // thrown.
         RowContext source = this.dataSource;

         try {
            ((SqliteDatabase)source).close();
         } catch (SQLException e) {
            ;
         }

      }
   }

   /**
    * Accepts the account when the sub-path check passes, the host/port check passes or hostPort is
    * null, and enabled is either null or equal to the account's flag; a null enabled therefore
    * accepts enabled and disabled accounts alike.
    */
   private boolean isMatch(Account account, String url, AccountQuery hostPort, Boolean enabled) {
      // the sub path is always checked, but only a non-null url can reject the account
      if(!this.matchSubPath(account, url) & url != null) {
         return false;
      }

      if(hostPort != null && !this.matchHostPort(account, hostPort)) {
         return false;
      }

      return enabled == null || enabled.equals(account.isEnabled());
   }

   /**
    * The first test passes when the query has no host, when the account URL is a regex, or when
    * UrlMatcher.matchesHost accepts the host and port against the account URL and its site alias
    * patterns.
    */
   private boolean matchHostPort(Account account, AccountQuery hostPort) {
      String host = hostPort.text;
      Integer port = hostPort.code;
      boolean matches;
      if(host != null && !account.isUrlRegEx() && !UrlMatcher.matchesHost(account.getUrl(), account.getSiteAliasesPatterns(), host, port)) {
         matches = false;
      } else {
         matches = true;
      }

      // The resolved config is only consulted by the subdomain fallback below.
      AppConfig config = AccountHelper.resolveAppConfig(account);
      // fall back to accepting any subdomain of the requested host's base domain
      if(!matches && host != null && !account.isUrlRegEx() && config.getIncludeSubdomains()) {
         String baseDomain = UrlMatcher.getBaseDomain(host).toLowerCase();

         try {
            // The lowercased host must be the base domain or a subdomain of it. For example, a
            // base domain of "example.com" accepts "shop.example.com" but not "myexample.com".
            String accountHost = new URL(account.getUrl()).getHost().toLowerCase();
            if(accountHost.equals(baseDomain) || accountHost.endsWith("." + baseDomain)) {
               matches = true;
            }
         } catch (MalformedURLException e) {
            ;
         }
      }

      return matches;
   }

   /**
    * True for a null url or a regex account; otherwise UrlMatcher decides whether url is allowed
    * relative to the account URL and its aliases, honouring the config's ignore-case setting.
    */
   private boolean matchSubPath(Account account, String url) {
      AppConfig config = AccountHelper.resolveAppConfig(account);
      return url == null || account.isUrlRegEx() || UrlMatcher.isAllowedRelativeUrl(account.getUrl(), account.getSiteAliasesPatterns(), url, config.isUrlIgnoreCase());
   }

   /**
    * No method in this class removes a listener once added.
    */
   public void addObjectManagerListener(EntityListener<Account> listener) {
      synchronized(this.lock) {
         this.listeners.add(listener);
      }
   }

   @Override
   public boolean backupAccounts() {
      return false;
   }

   @Override
   public Account[] findAllByDomain(String domain) throws ObjectManagerException {
      // Accepts either a full URL or a bare host: when parsing as a URL fails, the string itself
      // goes to getBaseDomain. findAllByUrl and findBy pass only a host, which has no protocol and
      // so always takes the fallback branch.
      String baseDomain;
      try {
         baseDomain = UrlMatcher.getBaseDomain(new URL(domain).getHost());
      } catch (MalformedURLException e) {
         baseDomain = UrlMatcher.getBaseDomain(domain);
      }

      synchronized(this.lock) {
         try {
            String sql = app.account.match.AccountMatcher.buildSelectQuery("account", ACCOUNT_COLUMNS, "URL LIKE ? AND " + NON_RESERVED_NO_TEMPLATES, null, null, null, null);
            SqliteDatabase database = (SqliteDatabase)this.dataSource;
            String[] args = {"%" + baseDomain + "%"};
            AccountCursorMapper mapper = this.rowMapper;
            List<Account> accounts = database.queryList(sql, args, mapper, false);
            return accounts.toArray(EMPTY_RESULT);
         } catch (SQLException e) {
            throw new ObjectManagerException(e);
         } finally {
            RowContext source = this.dataSource;

            try {
               ((SqliteDatabase)source).close();
            } catch (SQLException e) {
               ;
            }

         }
      }
   }

   @Override
   public Account[] findAllByUrl(String url) throws ObjectManagerException {
      try {
         Account[] accounts = this.findAllByDomain(new URL(url).getHost());
         if(accounts.length == 0) {
            return accounts;
         }

         // With one candidate, the array from findAllByDomain is returned as is instead of being
         // copied.
         if(accounts.length == 1) {
            if(url.startsWith(accounts[0].getUrl())) {
               return accounts;
            }

            return EMPTY_RESULT;
         }

         LinkedList<Account> matching = new LinkedList();
         for(Account account : accounts) {
            if(url.startsWith(account.getUrl())) {
               matching.add(account);
            }
         }

         return matching.toArray(new Account[0]);
      } catch (MalformedURLException e) {
         return EMPTY_RESULT;
      }
   }

   @Override
   public List<Account> findAllEnabled() throws ObjectManagerException {
      String sql = app.account.match.AccountMatcher.buildSelectQuery("account", ACCOUNT_COLUMNS, NON_RESERVED_NO_TEMPLATES, null, null, null, null);
      synchronized(this.lock) {
         List<Account> accounts;
         try {
            SqliteDatabase database = (SqliteDatabase)this.dataSource;
            String[] args = EmptyStringArrays.EMPTY;
            AccountCursorMapper mapper = this.rowMapper;
            accounts = database.queryList(sql, args, mapper, false);
            Iterator<Account> iterator = accounts.iterator();

            while(iterator.hasNext()) {
               if(!Boolean.TRUE.equals(iterator.next().isEnabled())) {
                  iterator.remove();
               }
            }
         } catch (SQLException e) {
            throw new ObjectManagerException(e);
         } finally {
            RowContext source = this.dataSource;

            try {
               ((SqliteDatabase)source).close();
            } catch (SQLException e) {
               ;
            }

         }

         return accounts;
      }
   }

   @Override
   public List<Account> findAllIncludingReserved() throws ObjectManagerException {
      String sql = app.account.match.AccountMatcher.buildSelectQuery("account", ACCOUNT_COLUMNS, "is_template=0", null, null, null, null);
      synchronized(this.lock) {
         try {
            SqliteDatabase database = (SqliteDatabase)this.dataSource;
            String[] args = EmptyStringArrays.EMPTY;
            AccountCursorMapper mapper = this.rowMapper;
            return database.queryList(sql, args, mapper, false);
         } catch (SQLException e) {
            throw new ObjectManagerException(e);
         } finally {
            RowContext source = this.dataSource;

            try {
               ((SqliteDatabase)source).close();
            } catch (SQLException e) {
               ;
            }

         }
      }
   }

   @Override
   public Account[] findBy(String url, AccountQuery hostPort, Boolean enabled) throws ObjectManagerException {
      try {
         Account[] accounts = this.findAllByDomain(new URL(url).getHost());
         if(accounts.length == 0) {
            return accounts;
         }

         if(accounts.length == 1) {
            if(this.isMatch(accounts[0], url, hostPort, enabled)) {
               return accounts;
            }

            return EMPTY_RESULT;
         }

         LinkedList<Account> matching = new LinkedList();
         for(Account account : accounts) {
            if(this.isMatch(account, url, hostPort, enabled)) {
               matching.add(account);
            }
         }

         return matching.toArray(new Account[0]);
      } catch (MalformedURLException e) {
         return EMPTY_RESULT;
      }
   }

   /**
    * Non-reserved accounts marked is_template=1.
    */
   public List<Account> findTemplates() throws ObjectManagerException {
      String sql = app.account.match.AccountMatcher.buildSelectQuery("account", ACCOUNT_COLUMNS, NON_RESERVED_WITH_TEMPLATES, null, null, null, null);
      synchronized(this.lock) {
         try {
            SqliteDatabase database = (SqliteDatabase)this.dataSource;
            String[] args = EmptyStringArrays.EMPTY;
            AccountCursorMapper mapper = this.rowMapper;
            return database.queryList(sql, args, mapper, false);
         } catch (SQLException e) {
            throw new ObjectManagerException(e);
         } finally {
            RowContext source = this.dataSource;

            try {
               ((SqliteDatabase)source).close();
            } catch (SQLException e) {
               ;
            }

         }
      }
   }

   @Override
   public List<Account> getAllIncludingTemplates() throws ObjectManagerException {
      String sql = app.account.match.AccountMatcher.buildSelectQuery("account", ACCOUNT_COLUMNS, NON_RESERVED, null, null, null, null);
      synchronized(this.lock) {
         try {
            SqliteDatabase database = (SqliteDatabase)this.dataSource;
            String[] args = EmptyStringArrays.EMPTY;
            AccountCursorMapper mapper = this.rowMapper;
            return database.queryList(sql, args, mapper, false);
         } catch (SQLException e) {
            throw new ObjectManagerException(e);
         } finally {
            RowContext source = this.dataSource;

            try {
               ((SqliteDatabase)source).close();
            } catch (SQLException e) {
               ;
            }

         }
      }
   }

   @Override
   public Account getBy(String name, String url) throws ObjectManagerException, NotFoundException {
      List<Account> allNormal;
      synchronized(this.lock) {
         allNormal = this.getAllNormal();
      }

      // The loop runs after the lock is released, over the list already read.
      for(Account account : allNormal) {
         if(this.matchSubPath(account, url)) {
            return account;
         }
      }

      throw new NotFoundException();
   }

   @Override
   public Account getByUid(int uid) throws ObjectManagerException, NotFoundException {
      synchronized(this.lock) {
         Account account;
         try {
            String sql = app.account.match.AccountMatcher.buildSelectQuery("account", ACCOUNT_COLUMNS, "UID = ? AND " + NON_RESERVED_NO_TEMPLATES, null, null, null, null);
            SqliteDatabase database = (SqliteDatabase)this.dataSource;
            String[] args = {Integer.toString(uid)};
            AccountCursorMapper mapper = this.rowMapper;
            account = (Account) database.queryFirst(sql, args, mapper, false);
            if(account == null) {
               throw new NotFoundException();
            }
         } catch (SQLException e) {
            throw new ObjectManagerException(e);
         } finally {
            RowContext source = this.dataSource;

            try {
               ((SqliteDatabase)source).close();
            } catch (SQLException e) {
               ;
            }

         }

         return account;
      }
   }

   @Override
   public Account getByUidIncludingReserved(int uid) throws ObjectManagerException, NotFoundException {
      synchronized(this.lock) {
         Account account;
         try {
            String sql = app.account.match.AccountMatcher.buildSelectQuery("account", ACCOUNT_COLUMNS, "UID = ? AND is_template=0", null, null, null, null);
            SqliteDatabase database = (SqliteDatabase)this.dataSource;
            String[] args = {Integer.toString(uid)};
            AccountCursorMapper mapper = this.rowMapper;
            account = (Account) database.queryFirst(sql, args, mapper, false);
            if(account == null) {
               throw new NotFoundException();
            }
         } catch (SQLException e) {
            throw new ObjectManagerException(e);
         } finally {
            RowContext source = this.dataSource;

            try {
               ((SqliteDatabase)source).close();
            } catch (SQLException e) {
               ;
            }

         }

         return account;
      }
   }

   /**
    * Returns the first non-reserved, non-template row, or throws NotFoundException when there is
    * none.
    */
   public Account getFirst() throws ObjectManagerException, NotFoundException {
      String sql = app.account.match.AccountMatcher.buildSelectQuery("account", ACCOUNT_COLUMNS, NON_RESERVED_NO_TEMPLATES, null, null, null, null);
      synchronized(this.lock) {
         Account account;
         try {
            SqliteDatabase database = (SqliteDatabase)this.dataSource;
            String[] args = EmptyStringArrays.EMPTY;
            AccountCursorMapper mapper = this.rowMapper;
            account = (Account) database.queryFirst(sql, args, mapper, false);
            if(account == null) {
               throw new NotFoundException();
            }
         } catch (SQLException e) {
            throw new ObjectManagerException(e);
         } finally {
            RowContext source = this.dataSource;

            try {
               ((SqliteDatabase)source).close();
            } catch (SQLException e) {
               ;
            }

         }

         return account;
      }
   }

   @Override
   public Account getInternalUrlAccount() {
      synchronized(this.lock) {
         if(this.internalUrlAccount == null) {
            this.internalUrlAccount = new Account(ReservedAccount.INTERNAL_URL.getUid());
         }

         return this.internalUrlAccount;
      }
   }

   @Override
   public Account getNonMobolizedAccount() throws NotFoundException {
      synchronized(this.lock) {
         if(this.nonMobolizedAccount == null) {
            try {
               this.nonMobolizedAccount = this.getByUidIncludingReserved(ReservedAccount.NON_MOBOLIZED.getUid());
            } catch (ObjectManagerException e) {
               e.printStackTrace();
            } catch (NotFoundException e) {
               ;
            }
         }

         if(this.nonMobolizedAccount == null) {
            this.nonMobolizedAccount = new Account(ReservedAccount.NON_MOBOLIZED.getUid());
            this.nonMobolizedAccount.setName("Non-Mobolized");

            try {
               this.nonMobolizedAccount.setUrl("http://non-optimized.bogus-host.example");
            } catch (MalformedURLException e) {
               throw new IllegalStateException("Invalid URL for Non Mobo Account.");
            }

            try {
               // Any failure while saving, including AlreadyExistsException, is reported as
               // NotFoundException carrying the cause's message.
               this.createObject(this.nonMobolizedAccount);
            } catch (Exception e) {
               throw new NotFoundException("Unable to save Non Mobo Account: " + e.getMessage());
            }
         }

         return this.nonMobolizedAccount;
      }
   }

   @Override
   public Account getSyncPendingAccount() {
      synchronized(this.lock) {
         if(this.syncPendingAccount == null) {
            this.syncPendingAccount = new Account(ReservedAccount.SYNC_PENDING.getUid());
         }

         return this.syncPendingAccount;
      }
   }

   @Override
   public void createObject(Account account) throws ObjectManagerException, AlreadyExistsException {
      synchronized(this.lock) {
         try {
            int uid = account.getUid();
            SqliteDatabase database = (SqliteDatabase)this.dataSource;
            String sql = "select count(*) as row_count from account where uid = " + uid;
            ColumnValueMapper countMapper = new ColumnValueMapper("row_count");
            if(database.queryOne(sql, countMapper).intValue() > 0) {
               throw new AlreadyExistsException();
            }

            QueryParams params = this.buildValueMap(account);
            ((SqliteDatabase)this.dataSource).insert("account", params);
         } catch (SQLException e) {
            throw new ObjectManagerException(e);
         } finally {
            RowContext source = this.dataSource;

            try {
               ((SqliteDatabase)source).close();
            } catch (SQLException e) {
               ;
            }

         }

         // Reached only after the insert succeeded; any exception above skips the listeners.
         for(EntityListener<Account> listener : this.listeners) {
            listener.onAdded(account);
         }
      }
   }

   @Override
   public void deleteObject(Account account) throws ObjectManagerException, NotFoundException {
      synchronized(this.lock) {
         try {
            SqliteDatabase database = (SqliteDatabase)this.dataSource;
            String[] args = {Integer.toString(account.getUid())};
            if(database.delete("account", "UID = ?", args) == 0) {
               throw new NotFoundException();
            }
         } catch (SQLException e) {
            throw new ObjectManagerException(e);
         } finally {
            RowContext source = this.dataSource;

            try {
               ((SqliteDatabase)source).close();
            } catch (SQLException e) {
               ;
            }

         }

         for(EntityListener<Account> listener : this.listeners) {
            listener.onRemoved(account);
         }
      }
   }

   @Override
   public Account[] getAll() throws ObjectManagerException {
      synchronized(this.lock) {
         return this.getAllNormal().toArray(EMPTY_RESULT);
      }
   }

   @Override
   public void updateObject(Account account) throws ObjectManagerException, NotFoundException {
      synchronized(this.lock) {
         try {
            QueryParams params = this.buildValueMap(account);
            SqliteDatabase database = (SqliteDatabase)this.dataSource;
            String[] args = {Integer.toString(account.getUid())};
            if(database.update("account", params, "UID = ?", args) == 0) {
               throw new NotFoundException();
            }
         } catch (SQLException e) {
            throw new ObjectManagerException(e);
         } finally {
            RowContext source = this.dataSource;

            try {
               ((SqliteDatabase)source).close();
            } catch (SQLException e) {
               ;
            }

         }

         for(EntityListener<Account> listener : this.listeners) {
            listener.onChanged(account);
         }
      }
   }

   static {
      // highest uid taken by a reserved account
      ReservedAccount[] reservedAccounts = ReservedAccount.values();
      // Starting at 0 means negative reserved uids never lower the bound, and uid 0 always falls
      // in the reserved range.
      int maxUid = 0;

      for(int index = 0; index < reservedAccounts.length; ++index) {
         int uid = reservedAccounts[index].getUid();
         if(uid > maxUid) {
            maxUid = uid;
         }
      }

      MAX_RESERVED_UID = maxUid;
      EMPTY_RESULT = new Account[0];
      // With a highest reserved uid of 3, for example, this gives "(uid < 0 OR uid > 3)", so every
      // query using it skips uids 0 to 3.
      NON_RESERVED = "(uid < 0 OR uid > " + MAX_RESERVED_UID + ")";
      NON_RESERVED_NO_TEMPLATES = NON_RESERVED + " and " + "is_template" + "=0";
      NON_RESERVED_WITH_TEMPLATES = NON_RESERVED + " and " + "is_template" + "=1";
      // These names minus oid are exactly the fourteen keys buildValueMap can write; oid is only
      // read.
      String[] columns = new String[15];
      columns[0] = "oid";
      columns[1] = "url";
      columns[2] = "cache_max";
      columns[3] = "enabled";
      columns[4] = "uid";
      columns[5] = "app_type";
      columns[6] = "app_type_force";
      columns[7] = "site_config_oid";
      columns[8] = "server_oid";
      columns[9] = "cache_size";
      columns[10] = "mmc_confirmed";
      columns[11] = "site_config_url";
      columns[12] = "is_template";
      columns[13] = "template_uid";
      columns[14] = "is_url_regex";
      ACCOUNT_COLUMNS = columns;
   }
}
