/*
 * Base for multi-tenant SQL rewriting. A subclass supplies the current tenant id through value().
 * The parser also acts as its own tenant handler, so parsed statements get a condition on the
 * configured column.
 */
package top.doudou.mybatis.plus.tenant;

import com.baomidou.mybatisplus.extension.plugins.tenant.TenantHandler;
import com.baomidou.mybatisplus.extension.plugins.tenant.TenantSqlParser;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;

/**
 * 抽象的多租户解析
 */

public abstract class AbstractTenantSqlParser<T> extends TenantSqlParser implements TenantHandler {

    private String columnName = null;

    public abstract Long value();

    public AbstractTenantSqlParser(String columnName){
        this.columnName = columnName;
        // Registering itself means this class's getTenantId and getTenantIdColumn supply the
        // values the parser uses.
        setTenantHandler(this);
    }

    @Override
    public Expression getTenantId(boolean select) {
        Long tenantId = value();
        // The select flag is ignored, and a missing id fails the statement instead of letting it
        // run without a tenant condition.
        if (tenantId == null) {
            throw new IllegalArgumentException("租户ID 不能为null");
        }
        if (tenantId instanceof Long) {
            return new LongValue(tenantId);
        }
        throw new IllegalArgumentException("租户未实现的类型:" + tenantId.getClass());
    }

    @Override
    public String getTenantIdColumn() {
        return columnName;
    }

    @Override
    public boolean doTableFilter(String tableName) {
        // Returning false means no table is exempt, so every table receives the tenant condition.
        return false;
    }
}
