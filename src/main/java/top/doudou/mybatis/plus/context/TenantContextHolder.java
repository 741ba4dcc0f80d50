/*
 * Keeps one TenantContext per thread. getOp is empty until set is called, and clear removes the
 * context so a reused thread carries no earlier tenant.
 */
package top.doudou.mybatis.plus.context;

import java.util.Optional;

/**
 * 租户上下文（按线程保存）
 */
public class TenantContextHolder {

    private static final ThreadLocal<TenantContext> CONTEXT = new ThreadLocal<>();

    public static Optional<TenantContext> getOp() {
        return Optional.ofNullable(CONTEXT.get());
    }

    public static void set(TenantContext context) {
        CONTEXT.set(context);
    }

    public static void clear() {
        CONTEXT.remove();
    }
}
