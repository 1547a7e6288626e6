package app.account.config;

import android.database.Cursor;

import com.velledex.common.database.accounts.Account;

import app.client.CursorReader;
import app.database.api.RowMapper;

import java.sql.SQLException;

public class AccountCursorMapper implements RowMapper {

    /**
     * False when the column is absent or holds SQL NULL, so optional columns can be read safely.
     */
    public static boolean hasColumnValue(final CursorReader cr, final String column) throws SQLException {
        if(cr.hasColumn(column)) {
            Cursor cursor = cr.cursor;
            if(!cursor.isNull(cursor.getColumnIndex(column))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object mapRow(CursorReader cr) throws SQLException {
        // Only uid is required. Every other field keeps the Account default when its column is
        // missing or null.
        Account account = new Account(cr.getInt(cr.cursor.getColumnIndex("uid")));
        if(hasColumnValue(cr, "oid")) {
            account.setOid(cr.getLong(cr.cursor.getColumnIndex("oid")));
        }
        if(hasColumnValue(cr, "url")) {
            // Uses the direct setter to store the raw column value.
            account.setUrlDirect(cr.getString(cr.cursor.getColumnIndex("url")));
        }
        if(hasColumnValue(cr, "cache_max")) {
            account.setCacheMaxDirect(cr.getInt(cr.cursor.getColumnIndex("cache_max")));
        }
        if(hasColumnValue(cr, "enabled")) {
            // Integer flag columns are treated as true for any nonzero value.
            account.setEnabled(cr.getInt(cr.cursor.getColumnIndex("enabled")) != 0);
        }
        if(hasColumnValue(cr, "app_type")) {
            account.setAppType(cr.getString(cr.cursor.getColumnIndex("app_type")));
        }
        if(hasColumnValue(cr, "app_type_force")) {
            account.setAppTypeForce(cr.getString(cr.cursor.getColumnIndex("app_type_force")));
        }
        if(hasColumnValue(cr, "site_config_oid")) {
            account.setSiteConfigOid(cr.getLong(cr.cursor.getColumnIndex("site_config_oid")));
        }
        if(hasColumnValue(cr, "server_oid")) {
            account.setServerOid(cr.getLong(cr.cursor.getColumnIndex("server_oid")));
        }
        if(hasColumnValue(cr, "cache_size")) {
            account.setCacheSize(cr.getLong(cr.cursor.getColumnIndex("cache_size")));
        }
        if(hasColumnValue(cr, "mmc_confirmed")) {
            account.setMmcConfirmedSiteConfig(cr.getInt(cr.cursor.getColumnIndex("mmc_confirmed")) != 0);
        }
        if(hasColumnValue(cr, "site_config_url")) {
            account.setSiteConfigUrl(cr.getString(cr.cursor.getColumnIndex("site_config_url")));
        }
        if(hasColumnValue(cr, "is_template")) {
            account.setAccountTemplate(cr.getInt(cr.cursor.getColumnIndex("is_template")) != 0);
        }
        if(hasColumnValue(cr, "template_uid")) {
            account.setTemplateUid(cr.getInt(cr.cursor.getColumnIndex("template_uid")));
        }
        if(hasColumnValue(cr, "is_url_regex")) {
            account.setUrlRegEx(cr.getInt(cr.cursor.getColumnIndex("is_url_regex")) != 0);
        }
        return account;
    }
}
