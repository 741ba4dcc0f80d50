/*
 * Holds one thread's tenant state: the tenant id used for tenant conditions, and a filter flag
 * that skips tenant parsing when true.
 */
package top.doudou.mybatis.plus.context;

/**
 * 当前线程的租户信息
 */
public class TenantContext {

    private Long tenantId;

    // True skips tenant parsing for the current thread.
    private boolean filter;

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }
}
