/*
 * Wraps a QueryCriteria with paging and sorting settings for an invoice query. The constructor
 * presets sort order "Asc", page size 10 and offset 0, and leaves the criteria null until
 * setQueryCriteria is called.
 */
package pl.com.galnolix.pcksef.shared.client.request.query;

public class QueryInvoiceCriteria {

    /** PageOffset
     * 
     */
    private int pageOffset;

    /** PageSize
     * 
     */
    private int pageSize;

    /** QueryCriteria
     * 
     */
    private QueryCriteria queryCriteria;

    /** SortOrder
     * 
     */
    private String sortOrder;

    public QueryInvoiceCriteria() {
        setSortOrder("Asc"); //Default SortOrder Value
        setPageSize(10); //Default PageSize Value
        setPageOffset(0); //Default PageOffset Value
    }

    public int getPageOffset() {
        return pageOffset;
    }

    public int getPageSize() {
        return pageSize;
    }

    public QueryCriteria getQueryCriteria() {
        return queryCriteria;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setPageOffset(int pageOffset) {
        this.pageOffset = pageOffset;
    }

    /**
     * No range check is made, so a page size of zero or a negative one is stored unchanged.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setQueryCriteria(QueryCriteria queryCriteria) {
        this.queryCriteria = queryCriteria;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }
}
