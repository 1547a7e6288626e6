/*
 * Implements BlacklistDao over two stores: a set of user-blocked domains kept in PreferenceService
 * under USER_BLOCKED_DOMAINS, and a SQLite-backed DomainBlacklistDao reached by casting the
 * injected SchemaTable. Each method that touches the database calls openDatabase first and
 * checkDatabase in a finally block, so the check runs even when the query throws. The injected
 * table must therefore be both a BaseDao and a DomainBlacklistDao, with a SqliteDatabase
 * connection, or the casts throw ClassCastException. Settings reads share the query from
 * queryBlacklistSettings, selecting a row by key name and mapping it with a mapper chosen per key.
 */
package com.velledex.cache.domainblacklist;

import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.datausage.DataUsageAggregator;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;
import app.client.SchemaTable;
import app.client.SqliteDatabase;
import app.cache.sqlstore.BaseDao;
import app.cache.sqlstore.CategoryMapper;
import app.cache.sqlstore.DomainBlacklistDao;
import app.cache.sqlstore.SettingValueMapper;
import app.cache.sqlstore.StringSettingMapper;
import app.cache.sqlstore.WorkingFilePositionMapper;
import app.database.api.RowContext;
import datausage.store.BlacklistDao;
import app.account.match.AccountMatcher;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;

public class DomainBlacklist implements BlacklistDao
{
    public final SchemaTable database;
    /**
     * Holds the user-blocked domain set; entries are stored lowercase by remove and looked up
     * lowercase by isBlacklisted.
     */
    public final PreferenceService preferences;
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(DomainBlacklist.class.getName());

    @Inject
    public DomainBlacklist(SchemaTable database, PreferenceService moboDefaultPrefs)
    {
        this.database = database;
        preferences = moboDefaultPrefs;
    }

    /**
     * Returns the stored working_file_position setting, the value setLastUpdate writes;
     * longValue() unboxes it, so a null from queryFirst would throw NullPointerException.
     */
    @Override
    public long count() throws SQLException
    {
        ((BaseDao) database).openDatabase();
        try
        {
            DomainBlacklistDao dao = (DomainBlacklistDao) database;
            DomainBlacklistDao.log.debug("Getting working file position");
            RowContext connection = dao.database;
            String query = DomainBlacklistDao.queryBlacklistSettings();
            String[] args = {"working_file_position"};
            WorkingFilePositionMapper mapper = new WorkingFilePositionMapper(dao);
            return ((SqliteDatabase) connection).queryFirst(query, args, mapper, false).longValue();
        }
        finally
        {
            ((BaseDao) database).checkDatabase();
        }
    }

    /**
     * Writes one domain to the database blacklist under the given name; the preference set is left
     * untouched.
     */
    @Override
    public void add(final String domain, String name)
            throws SQLException
    {
        ((BaseDao) database).openDatabase();
        try
        {
            // Anonymous HashSet subclass whose instance initializer adds the single domain, hence
            // its own serialVersionUID.
            final Set<String> domains = new HashSet<String>()
            {
                private static final long serialVersionUID = 4754773971884596154L;

                {
                    add(domain);
                }
            };
            ((DomainBlacklistDao) database).addDomains(domains, name);
        }
        finally
        {
            ((BaseDao) database).checkDatabase();
        }
    }

    @Override
    public boolean isBlacklisted(String domain)
    {
        // Consults only the preference set, not the database; lowercasing makes "Example.COM"
        // match a stored "example.com", and a null domain throws NullPointerException.
        return preferences.getStringSet(MelvinorPreference.USER_BLOCKED_DOMAINS).contains(domain.toLowerCase());
    }

    /**
     * Adds the domain to the user-blocked preference set, then records it in the database through
     * recordSeen with true; a null domain is logged and ignored.
     */
    @Override
    public void remove(String domain)
    {
        if (domain == null)
        {
            logger.warn("addUserBlockedDomain: invalid null domain");
            return;
        }
        String lowerCaseDomain = domain.toLowerCase();
        // Works on a copy so the set returned by getStringSet is not changed in place before
        // putStringSet stores the new one.
        Set<String> blockedDomains = new HashSet<String>();
        blockedDomains.addAll(preferences.getStringSet(MelvinorPreference.USER_BLOCKED_DOMAINS));
        blockedDomains.add(lowerCaseDomain);
        preferences.putStringSet(MelvinorPreference.USER_BLOCKED_DOMAINS, blockedDomains);
        // The preference write above stays in effect even if this database step fails, since the
        // SQLException is only logged.
        try
        {
            ((BaseDao) database).openDatabase();
            try
            {
                ((DomainBlacklistDao) database).recordSeen(domain, true);
            }
            finally
            {
                ((BaseDao) database).checkDatabase();
            }
        }
        catch (SQLException e)
        {
            logger.warn("Error recording blocked domain " + domain, e);
        }
    }

    /**
     * Looks up the category column of the blacklist row whose domain equals the argument exactly,
     * with no lowercasing, and converts it through the global BlacklistConfig.
     */
    @Override
    public BlacklistConfig.BlacklistCategories getCategories(String domain) throws SQLException
    {
        ((BaseDao) database).openDatabase();
        try
        {
            BlacklistConfig config = MoboConfigInstance.get().getGlobal().getBlacklistConfig();
            DomainBlacklistDao dao = (DomainBlacklistDao) database;
            String query = AccountMatcher.buildSelectQuery("blacklist", new String[]{"category"}, "domain=?", null, null, null, null);
            RowContext connection = dao.database;
            String[] args = {domain};
            CategoryMapper mapper = new CategoryMapper(dao);
            return config.mapDbCategory(((SqliteDatabase) connection).queryFirst(query, args, mapper, false));
        }
        finally
        {
            ((BaseDao) database).checkDatabase();
        }
    }

    /**
     * Any exception, including a failed open or cast, is logged and reported as false, so lookup
     * errors read as "not contained".
     */
    @Override
    public boolean containsAny(String domain, Set<String> domainSet)
    {
        boolean dbResult = false;
        try
        {
            ((BaseDao) database).openDatabase();
            try
            {
                dbResult = ((DomainBlacklistDao) database).containsDomain(domain, domainSet);
            }
            finally
            {
                ((BaseDao) database).checkDatabase();
            }
        } catch (Exception e)
        {
            logger.warn("Error looking up domain blacklist, domain=" + domain, e);
        }
        return dbResult;
    }

    @Override
    public boolean isBlacklistEnabled()
    {
        // Depends only on global configuration; the database is not consulted.
        return MoboConfigInstance.get().getGlobal().getBlacklistConfig().isAvailable();
    }

    /**
     * Stores the given name as the working_file_name setting that getVersion reads back.
     */
    @Override
    public void delete(String name)
            throws SQLException
    {
        ((BaseDao) database).openDatabase();
        try
        {
            ((DomainBlacklistDao) database).setWorkingFileName(name);
        }
        finally
        {
            ((BaseDao) database).checkDatabase();
        }
    }

    /**
     * Stores the given string as the installed_version setting that getLastUpdate reads back.
     */
    @Override
    public void insert(String version)
            throws SQLException
    {
        ((BaseDao) database).openDatabase();
        try
        {
            ((DomainBlacklistDao) database).setInstalledVersion(version);
        }
        finally
        {
            ((BaseDao) database).checkDatabase();
        }
    }

    /**
     * Drops the lowercased domain from the preference set, then removes it from the database under
     * the given name; the preference write happens before openDatabase, so it persists even if the
     * database step throws, and a null domain throws before anything changes.
     */
    @Override
    public void update(final String domain, String name)
            throws SQLException
    {
        Set<String> uBDomains = new HashSet<String>();
        uBDomains.addAll(preferences.getStringSet(MelvinorPreference.USER_BLOCKED_DOMAINS));
        uBDomains.remove(domain.toLowerCase());
        preferences.putStringSet(MelvinorPreference.USER_BLOCKED_DOMAINS, uBDomains);
        ((BaseDao) database).openDatabase();
        try
        {
            final Set<String> domains = new HashSet<String>()
            {
                private static final long serialVersionUID = -3152437751484126429L;

                {
                    add(domain);
                }
            };

            ((DomainBlacklistDao) database).removeDomains(domains, name);
        }
        finally
        {
            ((BaseDao) database).checkDatabase();
        }
    }

    @Override
    public void clearAll()
    {
        // Resets only the preference set; database entries stay.
        preferences.putStringSet(MelvinorPreference.USER_BLOCKED_DOMAINS, new HashSet<String>());
    }

    /**
     * Returns the installed_version setting written by insert.
     */
    @Override
    public String getLastUpdate() throws SQLException
    {
        ((BaseDao) database).openDatabase();
        try
        {
            DomainBlacklistDao dao = (DomainBlacklistDao) database;
            DomainBlacklistDao.log.debug("Getting installed version");
            RowContext connection = dao.database;
            String query = DomainBlacklistDao.queryBlacklistSettings();
            String[] args = {"installed_version"};
            SettingValueMapper mapper = new SettingValueMapper(dao);
            return ((SqliteDatabase) connection).queryFirst(query, args, mapper, false);
        }
        finally
        {
            ((BaseDao) database).checkDatabase();
        }
    }

    /**
     * Writes the working file position that count returns.
     */
    @Override
    public void setLastUpdate(long position) throws SQLException
    {
        ((BaseDao) database).openDatabase();
        try
        {
            ((DomainBlacklistDao) database).setWorkingFilePosition(position);
        }
        finally
        {
            ((BaseDao) database).checkDatabase();
        }
    }

    /**
     * Returns the working_file_name setting written by delete.
     */
    @Override
    public String getVersion() throws SQLException
    {
        ((BaseDao) database).openDatabase();
        try
        {
            DomainBlacklistDao dao = (DomainBlacklistDao) database;
            DomainBlacklistDao.log.debug("Getting working filename");
            RowContext connection = dao.database;
            String query = DomainBlacklistDao.queryBlacklistSettings();
            String[] args = {"working_file_name"};
            StringSettingMapper mapper = new StringSettingMapper(dao);
            return ((SqliteDatabase) connection).queryFirst(query, args, mapper, false);
        }
        finally
        {
            ((BaseDao) database).checkDatabase();
        }
    }

    /**
     * Records the value through recordSeen with false, where remove passes true; a SQLException is
     * logged and not rethrown.
     */
    @Override
    public void markDone(String uri)
    {
        try
        {
            ((BaseDao) database).openDatabase();
            try
            {
                ((DomainBlacklistDao) database).recordSeen(uri, false);
            }
            finally
            {
                ((BaseDao) database).checkDatabase();
            }
        }
        catch (SQLException e)
        {
            logger.warn("Error recording allowed domain " + uri, e);
        }
    }

    @Override
    public void setMode(int mode)
    {
        // Forwards the value to the shared DataUsageAggregator; no database work.
        DataUsageAggregator.INSTANCE.incrementBlockedItems(mode);
    }

    /**
     * Deletes every blocked_items row whose block_date is below reset; with reset 1000, a row
     * dated 999 goes and one dated 1000 stays.
     */
    @Override
    public void setTimestamp(long reset)
            throws SQLException
    {
        ((BaseDao) database).openDatabase();
        try
        {
            RowContext connection = ((DomainBlacklistDao) database).database;
            ((SqliteDatabase) connection).delete("blocked_items", "block_date<?", new String[]{String.valueOf(reset)});
        }
        finally
        {
            ((BaseDao) database).checkDatabase();
        }
    }

}
