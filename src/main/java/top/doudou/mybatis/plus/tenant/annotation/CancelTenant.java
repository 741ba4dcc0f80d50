package top.doudou.mybatis.plus.tenant.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 取消租户解析：用在 mapper 接口或其方法上，方法上的优先
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface CancelTenant {

    // True skips the tenant condition, false keeps it.
    boolean value() default true;
}
