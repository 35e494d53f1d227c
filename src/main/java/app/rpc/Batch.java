/*
 * Holds one page of products with its offset, limit, page size and total; only products and limit
 * have getters.
 */
package app.rpc;

public class Batch {
private Product[] products;
private int offset;
private int limit;
private int pageSize;
private int total;

public Product[] getProducts() { return products; }
public int getLimit() { return limit; }

public void setPageSize(int option) { pageSize=option; }
public void setProducts(Product[] option) { products=option; }
public void setTotal(int option) { total=option; }
public void setOffset(int option) { offset=option; }
public void setLimit(int option) { limit=option; }
}
