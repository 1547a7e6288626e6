package app.cache.sqlstore;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

import app.client.CursorReader;
import app.client.DatabaseHelperHolder;
import app.client.SqliteDatabase;
import app.client.Transaction;
import app.database.api.QueryParams;
import app.database.api.RowMapper;
import app.db.tables.stats.ProductsTable;
import app.account.match.AccountMatcher;

/**
 * Data access for the products table, mapped to and from ProductForClient.
 */
public class ProductDao extends BaseDao implements Transaction {

    public final String[] columns;
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ProductDao.class.getName());

    public ProductDao(DatabaseHelperHolder context) {
        super(context);

        // Collect the column names of ProductsTable
        List<String> columnsList = new LinkedList<String>();
        for (ColumnDefinition columnDefinition : ProductsTable.buildColumns()) {
            columnsList.add(columnDefinition.columnName);
        }
        columns = columnsList.toArray(new String[]{});
    }

    /**
     * Inserts one product row. An insert result of -1 is raised as SQLException with the values
     * attached.
     */
    public void insertProduct(String productId, String productName, long oid, String shortDescription,
                              String longDescription, String termsAndConditions, String productCategory,
                              long createDate, long updateDate, String productBilling) throws SQLException {

        QueryParams queryParams = new QueryParams();
        queryParams.types.put("product_id", String.class);
        queryParams.values.put("product_id", productId);
        queryParams.types.put("product_name", String.class);
        queryParams.values.put("product_name", productName);
        queryParams.types.put("oid", Long.class);
        queryParams.values.put("oid", oid);
        queryParams.types.put("short_description", String.class);
        queryParams.values.put("short_description", shortDescription);
        queryParams.types.put("long_description", String.class);
        queryParams.values.put("long_description", longDescription);
        queryParams.types.put("terms_and_conditions", String.class);
        queryParams.values.put("terms_and_conditions", termsAndConditions);
        queryParams.types.put("product_category", String.class);
        queryParams.values.put("product_category", productCategory);
        queryParams.types.put("create_date", Long.class);
        queryParams.values.put("create_date", createDate);
        queryParams.types.put("update_date", Long.class);
        queryParams.values.put("update_date", updateDate);
        queryParams.types.put("product_billing", String.class);
        queryParams.values.put("product_billing", productBilling);
        long id = ((SqliteDatabase) database).insert("products", queryParams);
        if (id == -1) {
            throw new SQLException("There was an error creating a new row, for values: " + queryParams.toString());
        }
    }

    /**
     * Matches on category.toString(), so it must equal the text stored in product_category.
     */
    public List<ProductForClient> findByCategory(ProductCategory category) throws SQLException {
        String sql = AccountMatcher.buildSelectQuery("products", columns, "product_category=? ",
                null, null, null, null);

        List<ProductForClient> products = ((SqliteDatabase) database).queryList(sql,
                new String[]{category.toString()},
                new ProductMapper(),
                false);
        return products;
    }

    /**
     * Rewrites every column of the row keyed by product_id and returns the number of rows changed,
     * 0 if none matched. The create date, update date and billing method must be non-null or this
     * throws before the update runs.
     */
    public int updateProduct(ProductForClient product) throws SQLException {
        QueryParams queryParams = new QueryParams();
        queryParams.types.put("product_id", String.class);
        queryParams.values.put("product_id", product.getProductId());
        queryParams.types.put("product_name", String.class);
        queryParams.values.put("product_name", product.getProductName());
        queryParams.types.put("oid", Long.class);
        queryParams.values.put("oid", product.getOid());
        queryParams.types.put("short_description", String.class);
        queryParams.values.put("short_description", product.getShortDescription());
        queryParams.types.put("long_description", String.class);
        queryParams.values.put("long_description", product.getLongDescription());
        queryParams.types.put("terms_and_conditions", String.class);
        queryParams.values.put("terms_and_conditions", product.getTermsAndConditions());
        queryParams.types.put("product_category", String.class);
        queryParams.values.put("product_category", product.getProductCategory());
        queryParams.types.put("create_date", Long.class);
        queryParams.values.put("create_date", product.getCreateDate().getTime());
        queryParams.types.put("update_date", Long.class);
        queryParams.values.put("update_date", product.getUpdateDate().getTime());
        queryParams.types.put("product_billing", String.class);
        queryParams.values.put("product_billing", product.getProductBillingMethod().toString());
        int nRows = ((SqliteDatabase) database).update("products", queryParams, "product_id=?",
                new String[]{product.getProductId()});
        return nRows;
    }

    /**
     * Null descriptions and terms become "" so callers get no nulls for those fields. Billing goes
     * through ProductBillingMethod.valueOf, so an unknown stored name throws.
     */
    public static class ProductMapper implements RowMapper<ProductForClient> {
        @Override
        public ProductForClient mapRow(CursorReader cursorReader) throws SQLException {
            ProductForClient p = new ProductForClient();
            if (cursorReader.hasColumn("product_id"))
                p.setProductId(cursorReader.getString(cursorReader.cursor.getColumnIndex("product_id")));
            if (cursorReader.hasColumn("oid"))
                p.setOid(cursorReader.getLong(cursorReader.cursor.getColumnIndex("oid")));
            if (cursorReader.hasColumn("product_name"))
                p.setProductName(cursorReader.getString(cursorReader.cursor.getColumnIndex("product_name")));
            if (cursorReader.hasColumn("short_description"))
                p.setShortDescription(cursorReader.getString(cursorReader.cursor.getColumnIndex("short_description")));
            if (p.getShortDescription() == null)
                p.setShortDescription("");
            if (cursorReader.hasColumn("long_description"))
                p.setLongDescription(cursorReader.getString(cursorReader.cursor.getColumnIndex("long_description")));
            if (p.getLongDescription() == null)
                p.setLongDescription("");
            if (cursorReader.hasColumn("terms_and_conditions"))
                p.setTermsAndConditions(cursorReader.getString(cursorReader.cursor.getColumnIndex("terms_and_conditions")));
            if (p.getTermsAndConditions() == null)
                p.setTermsAndConditions("");
            if (cursorReader.hasColumn("product_category"))
                p.setProductCategory(cursorReader.getString(cursorReader.cursor.getColumnIndex("product_category")));
            if (cursorReader.hasColumn("create_date"))
                p.setCreateDate(new Date(cursorReader.getLong(cursorReader.cursor.getColumnIndex("create_date"))));
            if (cursorReader.hasColumn("update_date"))
                p.setUpdateDate(new Date(cursorReader.getLong(cursorReader.cursor.getColumnIndex("update_date"))));
            // The stored billing text has to be an exact enum constant name; anything else fails
            // the whole row.
            if (cursorReader.hasColumn("product_billing"))
                p.setProductBillingMethod(ProductBillingMethod.valueOf(
                        cursorReader.getString(cursorReader.cursor.getColumnIndex("product_billing"))));
            return p;
        }
    }
}
