/*
 * Reads and writes rows of the "licenses" SQLite table, turning each row into a ProductLicense
 * through LicenseRowMapper and each license back into column/value pairs through QueryParams. The
 * constructor fixes the column list once, and every SELECT here names those columns and orders by
 * display_sequence, so lookups return licenses in display order. Each mapper is given the
 * PreferenceService so that every license it builds starts with the configured subscription grace
 * period. updateLicense reads the stored row before writing it, so that a saved last verified date
 * survives an incoming license that lacks one.
 */
package app.cache.sqlstore;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

import app.client.CursorReader;
import app.client.Cursorable;
import app.client.DatabaseHelperHolder;
import app.client.SqliteDatabase;
import app.database.api.QueryParams;
import app.database.api.RowMapper;
import app.db.tables.stats.LicensesTable;
import app.preferences.PreferenceService;
import org.apache.commons.lang3.StringUtils;

/**
 * Manages access to the licenses table.
 */
public class LicenseDao extends BaseDao implements Cursorable {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(LicenseDao.class.getName());

    public final PreferenceService preferences;
    /**
     * Column names in the order LicensesTable.buildColumns defines them; they are joined with ", "
     * into every SELECT, so a column left out of that definition is never read and its license
     * field keeps its default.
     */
    public final String[] columnNames;

    public LicenseDao(DatabaseHelperHolder helperHolder, PreferenceService service) {
        super(helperHolder);

        List<String> columnNameList = new LinkedList<String>();
        for (ColumnDefinition colDef : LicensesTable.buildColumns()) {
            columnNameList.add(colDef.columnName);
        }
        // A zero-length array argument lets toArray allocate an array of exactly the list's size.
        this.columnNames = columnNameList.toArray(new String[0]);
        this.preferences = service;
    }

    /**
     * Update the stored values for this license.
     * 
     * @param license the license with the new values
     * @return the result of the update, or 0 if the license is not stored yet
     */
    public int updateLicense(ProductLicense license) throws SQLException {
        // One where clause and one argument pair serve both the lookup and the final update, so
        // the row that is read is the row that is written.
        final String whereStatement = "product_id = ? AND license_id= ? ";
        final String[] whereArgs = new String[] { license.getProductId(), license.getLicenseId() };
        final String selectQuery = "SELECT " + StringUtils.join(columnNames, ", ") + " FROM " + "licenses" + " WHERE "
                + whereStatement + " ORDER BY " + "display_sequence";
        // queryFirst yields the first matching row in display order, or null when there is none;
        // in that case nothing is written and 0 is returned, so a new license has to be added with
        // insertLicense first.
        ProductLicense dbLicense = ((SqliteDatabase) database).queryFirst(selectQuery, whereArgs, new LicenseRowMapper(preferences), false);
        if (dbLicense == null) { return 0; }

        // Preserve the stored last verified date if the incoming license
        // doesn't have one.
        if (dbLicense.getLastVerifiedExpirationDate() != 0L) {
            LOG.warn("BP verify: {} existing DB date: {}", dbLicense.getBokuServiceId(), dbLicense.getLastVerifiedExpirationDate());
            if (license.getLastVerifiedExpirationDate() == 0L) {
                LOG.warn("BP verify: set incoming verified date: {}", license.getLastVerifiedExpirationDate());
                license.setLastVerifiedExpirationDate(dbLicense.getLastVerifiedExpirationDate());
            }
        }

        // provider_enabled and mmc_purchase_report are not in this list, so an update keeps
        // whatever setProviderEnabled and setMmcPurchaseReport last stored.
        final QueryParams params = new QueryParams();
        params.add("product_id", license.getProductId());
        params.add("license_id", license.getLicenseId());
        // Enum and price values are stored as their toString text, which the mapper reads back
        // with valueOf and new BigDecimal; a null type, price, billing method or date here throws
        // NullPointerException before anything is written.
        params.add("license_type", license.getLicenseType().toString());
        params.add("license_duration", license.getLicenseDuration());
        params.add("license_name", license.getLicenseName());
        params.add("short_description", license.getShortDescription());
        params.add("long_description", license.getLongDescription());
        params.add("purchase_button_text_inactive", license.getPurchaseButtonTextInactive());
        params.add("purchase_button_text_active", license.getPurchaseButtonTextActive());
        params.add("product_price", license.getProductPrice().toString());
        params.add("license_level", license.getLicenseLevel());
        // Booleans are stored as 1 or 0, and the mapper treats only 1 as true.
        params.add("available_for_purchase", license.isAvailableForPurchase() ? 1L : 0L);
        params.add("license_expiration_date", license.getLicenseExpirationDate());
        params.add("cancelled_date", license.getCancelledDate());
        // Dates are stored as epoch milliseconds and rebuilt with new Date(long) on read.
        params.add("create_date", license.getCreateDate().getTime());
        params.add("update_date", license.getUpdateDate().getTime());
        params.add("boku_service_id", license.getBokuServiceId());
        params.add("product_billing", license.getProductBillingMethod().toString());
        params.add("promo_text_1", license.getPromoText01());
        params.add("display_sequence", license.getDisplaySequence());
        params.add("trial_period_ms", license.getTrialPeriodMS());
        // Holds the verified date after the merge above, so it may be the stored value rather than
        // the incoming one.
        params.add("last_provider_expiration", license.getLastVerifiedExpirationDate());
        // The row count is whatever SqliteDatabase.update returns for the product and license id
        // match.
        return ((SqliteDatabase) database).update("licenses", params, whereStatement, whereArgs);
    }

    /**
     * Writes only provider_enabled as 1 or 0 on the rows matching the license's product and
     * license ids; the mapper reads it back as the license's availableOnDevice flag.
     */
    public int setProviderEnabled(ProductLicense license, boolean enabled) throws SQLException {
        QueryParams params = new QueryParams();
        params.add("provider_enabled", enabled ? 1l : 0l);
        return ((SqliteDatabase) database).update("licenses", params, "product_id=? AND license_id=?",
                new String[] { license.getProductId(), license.getLicenseId() });
    }

    /**
     * The stored int is later used by the mapper as an index into MMC_REPORT_TYPE.values(), so it
     * must be a valid ordinal; for example 1 reads back as the second constant, and a value past
     * the last constant makes reading the row throw ArrayIndexOutOfBoundsException.
     */
    public int setMmcPurchaseReport(ProductLicense license, int report) throws SQLException {
        QueryParams params = new QueryParams();
        params.add("mmc_purchase_report", report);
        return ((SqliteDatabase) database).update("licenses", params, "product_id=? AND license_id=?",
                new String[] { license.getProductId(), license.getLicenseId() });
    }

    /**
     * Create a new record for a {@link ProductLicense} with the given values.
     * 
     * @throws SQLException
     */
    public void insertLicense(String productId, String licenseId, String licenseType, String licenseDuration,
            String licenseName, String shortDescription, String longDescription, String purchaseButtonTextInactive,
            String purchaseButtonTextActive, String productPrice, int licenseLevel, boolean availableForPurchase,
            long expirationDate, long cancelledDate, long createDate, long updateDate, String bokuServiceId,
            String productBilling, String promoText01, int displaySequence, long trialPeriodMs)
            throws SQLException {
        // licenseType and productBilling must be exact enum constant names and productPrice must
        // parse as a BigDecimal, or later reads of this row fail in the mapper; provider_enabled
        // and last_provider_expiration are not set here and take the table's defaults.
        QueryParams params = new QueryParams();
        params.add("product_id", productId);
        params.add("license_id", licenseId);
        params.add("license_type", licenseType);
        params.add("license_duration", licenseDuration);
        params.add("license_name", licenseName);
        params.add("short_description", shortDescription);
        params.add("long_description", longDescription);
        params.add("purchase_button_text_inactive", purchaseButtonTextInactive);
        params.add("purchase_button_text_active", purchaseButtonTextActive);
        params.add("product_price", productPrice);
        params.add("license_level", licenseLevel);
        params.add("available_for_purchase", availableForPurchase ? 1l : 0l);
        params.add("license_expiration_date", expirationDate);
        params.add("cancelled_date", cancelledDate);
        params.add("create_date", createDate);
        params.add("update_date", updateDate);
        params.add("boku_service_id", bokuServiceId);
        params.add("product_billing", productBilling);
        params.add("promo_text_1", promoText01);
        params.add("display_sequence", displaySequence);
        params.add("trial_period_ms", Long.valueOf(trialPeriodMs));
        // New rows start at report ordinal 0, which the mapper reads as the first MMC_REPORT_TYPE
        // constant.
        params.add("mmc_purchase_report", Integer.valueOf(0));
        ((SqliteDatabase) database).insert("licenses", params);
    }

    /**
     * Retrieve all licenses in our database, ordered by display sequence.
     * 
     * @return all stored licenses
     */
    public List<ProductLicense> findAll() throws SQLException {
        StringBuilder selectBuilder = new StringBuilder("SELECT ");
        selectBuilder.append(StringUtils.join(columnNames, ", ")).append(" FROM ").append("licenses").append(" ORDER BY ");
        selectBuilder.append("display_sequence");

        final String selectQuery = selectBuilder.toString();
        // No where clause, so null is passed for the arguments; an empty table gives whatever
        // queryList returns for no rows.
        return ((SqliteDatabase) database).queryList(selectQuery, null, new LicenseRowMapper(preferences), false);
    }

    /**
     * Retrieve the {@link ProductLicense} with the given license ID.
     * 
     * @param licenseId
     * @return the first matching license, or null if none was found.
     * 
     * @throws SQLException
     */
    public ProductLicense findByLicenseId(String licenseId) throws SQLException {
        // license_id alone may match rows under several products; queryFirst returns the one with
        // the lowest display_sequence, or null if none match.
        final String wherePhrase = " WHERE license_id = ?";
        StringBuilder builder = new StringBuilder("SELECT ");
        builder.append(StringUtils.join(columnNames, ", ")).append(" FROM ").append("licenses");
        final String selectQuery = builder.append(wherePhrase).append(" ORDER BY ").append("display_sequence").toString();
        return ((SqliteDatabase) database).queryFirst(selectQuery, new String[] { licenseId }, new LicenseRowMapper(preferences), false);
    }

    /**
     * Retrieving a list of ProductLicense objects by the specific product ID
     * 
     * @param productId
     *            the product ID of the product we want to query all the
     *            licenses for
     * @return all of the licenses currently in the database for the given
     *         product ID
     * @throws SQLException
     *             If there is any issues with retrieving the data
     */
    public List<ProductLicense> findByProductId(String productId) throws SQLException {
        final String wherePhrase = " WHERE product_id = ?";
        StringBuilder stringBuilder = new StringBuilder("SELECT ");
        stringBuilder.append(StringUtils.join(columnNames, ", ")).append(" FROM ").append("licenses");
        final String selectQuery = stringBuilder.append(wherePhrase).append(" ORDER BY ").append("display_sequence").toString();
        // Every license of the product is returned, in display_sequence order.
        return ((SqliteDatabase) database).queryList(selectQuery, new String[] { productId }, new LicenseRowMapper(preferences), false);
    }

    /**
     * Implementation of {@link RowMapper} for mapping {@link ProductLicense}.
     */
    public static class LicenseRowMapper implements RowMapper<ProductLicense> {
        /**
         * Source of the grace period passed to each ProductLicense the mapper creates.
         */
        public final PreferenceService preferences;

        public LicenseRowMapper(PreferenceService preferences) {
            this.preferences = preferences;
        }

        @Override
        public ProductLicense mapRow(CursorReader cursor) throws SQLException {
            // The grace period preference is read again for every row mapped, so a change in
            // preferences applies to the next row read.
            ProductLicense license = new ProductLicense(preferences.getLong(MelvinorPreference.BILLING_SUB_GRACE_PERIOD_MS));

            // Each field is set only when the cursor has that column, so the mapper also works on
            // queries that select fewer columns; missing columns leave the license's defaults in
            // place.
            if (cursor.hasColumn("product_id")) {
                license.setProductId(cursor.getString(cursor.cursor.getColumnIndex("product_id")));
            }
            if (cursor.hasColumn("license_id")) {
                license.setLicenseId(cursor.getString(cursor.cursor.getColumnIndex("license_id")));
            }
            if (cursor.hasColumn("license_type")) {
                // valueOf throws IllegalArgumentException if the stored text is not a LicenseType
                // constant name, and NullPointerException if it is null.
                license.setLicenseType(LicenseType.valueOf(cursor.getString(cursor.cursor.getColumnIndex("license_type"))));
            }
            if (cursor.hasColumn("license_duration")) {
                license.setLicenseDuration(cursor.getString(cursor.cursor.getColumnIndex("license_duration")));
            }
            if (cursor.hasColumn("license_name")) {
                license.setLicenseName(cursor.getString(cursor.cursor.getColumnIndex("license_name")));
            }
            if (cursor.hasColumn("short_description")) {
                license.setShortDescription(cursor.getString(cursor.cursor.getColumnIndex("short_description")));
            }
            if (cursor.hasColumn("long_description")) {
                license.setLongDescription(cursor.getString(cursor.cursor.getColumnIndex("long_description")));
            }
            if (cursor.hasColumn("purchase_button_text_inactive")) {
                license.setPurchaseButtonTextInactive(cursor.getString(cursor.cursor.getColumnIndex("purchase_button_text_inactive")));
            }
            if (cursor.hasColumn("purchase_button_text_active")) {
                license.setPurchaseButtonTextActive(cursor.getString(cursor.cursor.getColumnIndex("purchase_button_text_active")));
            }
            if (cursor.hasColumn("product_price")) {
                // A null or non-numeric price string makes the BigDecimal constructor throw, which
                // aborts mapping the row.
                license.setProductPrice(new BigDecimal(cursor.getString(cursor.cursor.getColumnIndex("product_price"))));
            }
            if (cursor.hasColumn("license_level")) {
                license.setLicenseLevel(cursor.getInt(cursor.cursor.getColumnIndex("license_level")));
            }
            if (cursor.hasColumn("available_for_purchase")) {
                long availableForPurchaseFlag = cursor.getLong(cursor.cursor.getColumnIndex("available_for_purchase"));
                // Only exactly 1 counts as available; 0, 2 or any other value maps to false.
                boolean availableForPurchase = (availableForPurchaseFlag == 1);
                license.setAvailableForPurchase(availableForPurchase);
            }
            if (cursor.hasColumn("license_expiration_date")) {
                license.setLicenseExpirationDate(cursor.getLong((cursor.cursor.getColumnIndex("license_expiration_date"))), false);
            }
            if (cursor.hasColumn("cancelled_date")) {
                license.setCancelledDate(cursor.getLong((cursor.cursor.getColumnIndex("cancelled_date"))));
            }
            if (cursor.hasColumn("create_date")) {
                final long createDate = cursor.getLong(cursor.cursor.getColumnIndex("create_date"));
                // The stored milliseconds become a Date; a stored 0 gives the epoch instant rather
                // than null.
                license.setCreateDate(new Date(createDate));
            }
            if (cursor.hasColumn("update_date")) {
                final long updateDate = cursor.getLong(cursor.cursor.getColumnIndex("update_date"));
                license.setUpdateDate(new Date(updateDate));
            }
            if (cursor.hasColumn("boku_service_id")) {
                license.setBokuServiceId(cursor.getString(cursor.cursor.getColumnIndex("boku_service_id")));
            }
            if (cursor.hasColumn("product_billing")) {
                final String billingName = cursor.getString(cursor.cursor.getColumnIndex("product_billing"));
                // Same rule as the license type: the stored name must match a ProductBillingMethod
                // constant exactly.
                final ProductBillingMethod billingMethod = ProductBillingMethod.valueOf(billingName);
                license.setProductBillingMethod(billingMethod);
            }
            if (cursor.hasColumn("promo_text_1")) {
                license.setPromoText01(cursor.getString(cursor.cursor.getColumnIndex("promo_text_1")));
            }
            if (cursor.hasColumn("display_sequence")) {
                license.setDisplaySequence(cursor.getInt(cursor.cursor.getColumnIndex("display_sequence")));
            }
            if (cursor.hasColumn("provider_enabled")) {
                // provider_enabled, written by setProviderEnabled, becomes the license's
                // availableOnDevice flag, true only for 1.
                license.setAvailableOnDevice(cursor.getLong(cursor.cursor.getColumnIndex("provider_enabled")) == 1l);
            }
            if (cursor.hasColumn("trial_period_ms")) {
                license.setTrialPeriodMS(cursor.getLong(cursor.cursor.getColumnIndex("trial_period_ms")));
            }

            if (cursor.hasColumn("mmc_purchase_report")) {
                int ordinal = cursor.getInt(cursor.cursor.getColumnIndex("mmc_purchase_report"));
                // The stored int is an ordinal, so reordering or removing MMC_REPORT_TYPE
                // constants changes what existing rows mean.
                ProductLicense.MMC_REPORT_TYPE reportType = ProductLicense.MMC_REPORT_TYPE.values()[ordinal];
                license.setReportLicenseToMMC(reportType);
            }
            if (cursor.hasColumn("last_provider_expiration")) {
                // Loads the date that updateLicense compares against and keeps when the incoming
                // license has 0.
                license.setLastVerifiedExpirationDate(cursor.getLong(cursor.cursor.getColumnIndex("last_provider_expiration")));
            }
            return license;
        }

    }
}
