/*
 * Declares product and barcode lookups. By signature, they return a Product for an id and columns,
 * a ProductItemList for columns, sort column, direction and filters, an int array for a counter
 * column and filters, a Product for a search term, and a Barcode for a product id and document
 * type string. Every method except buildSearchQuery declares DatabaseException.
 */
package app.db;

import app.catalog.Barcode;
import app.catalog.Product;
import app.catalog.ProductItemList;
import app.filter.Filter;

public interface QueryService {

    Product getProduct(int productId, PosDatabase.ProductColumn... filterColumns) throws DatabaseException;

    ProductItemList buildSortedQuery(PosDatabase.ProductColumn[] columns, PosDatabase.ProductColumn orderByColumn, boolean ascending, Filter... filters) throws DatabaseException;

    int[] countMatching(PosDatabase.ProductColumn counterColumn, Filter... filters) throws DatabaseException;

    Product buildSearchQuery(String searchTerm, boolean caseSensitive, PosDatabase.ProductColumn... searchColumns);

    Barcode buildQuery(int productId, String docType) throws DatabaseException;

}
