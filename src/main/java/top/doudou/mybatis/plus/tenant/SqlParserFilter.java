/*
 * Decides for each mapped statement whether tenant SQL parsing is skipped, where a true result
 * from doFilter skips it. A flag held by TenantContextHolder is checked first. Otherwise the
 * CancelTenant annotation on the mapper method decides, or failing that the one on the mapper
 * class. That annotation lookup is cached per statement id in a concurrent map.
 */
package top.doudou.mybatis.plus.tenant;

import com.baomidou.mybatisplus.core.parser.ISqlParserFilter;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.reflection.MetaObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.doudou.core.exception.ExceptionUtils;
import top.doudou.mybatis.plus.context.TenantContextHolder;
import top.doudou.mybatis.plus.tenant.annotation.CancelTenant;

public class SqlParserFilter implements ISqlParserFilter {

    private static final Logger log = LoggerFactory.getLogger(SqlParserFilter.class);

    Map<String, Optional<CancelTenant>> cacheCancelTenant = new ConcurrentHashMap<>();

    @Override
    public boolean doFilter(MetaObject metaObject) {
        MappedStatement ms = (MappedStatement) metaObject.getValue("delegate.mappedStatement");
        // An absent context or a false flag falls through to the annotation check.
        boolean result = TenantContextHolder.getOp().map(v -> v.isFilter()).orElse(false);
        if (result) {
            return true;
        }
        Optional<CancelTenant> cancelTenant = getCancelTenant(ms.getId());
        Boolean flag = cancelTenant.map(v -> v.value()).orElse(false);
        log.info("租户解析的信息为:" + flag);
        return flag;
    }

    /**
     * msId 转换为 CancelTenant（带缓存）
     */
    protected Optional<CancelTenant> getCancelTenant(String msId) {
        // Empty results are cached too, so a statement without the annotation is looked up by
        // reflection only once.
        if (cacheCancelTenant.containsKey(msId)) {
            return cacheCancelTenant.get(msId);
        } else {
            Optional<CancelTenant> cached = msIdToCancelTenant(msId);
            cacheCancelTenant.put(msId, cached);
            return cached;
        }
    }

    /**
     * msId 转换为 CancelTenant
     */
    protected Optional<CancelTenant> msIdToCancelTenant(String msId) {
        // A statement id such as com.example.UserMapper.selectList splits at the last dot into the
        // class com.example.UserMapper and the method selectList.
        int lastSplit = msId.lastIndexOf(".");
        String className = msId.substring(0, lastSplit);
        String methodName = msId.substring(lastSplit + 1);
        Class<?> cls = null;
        Optional<CancelTenant> tenant = Optional.empty();
        try {
            cls = Class.forName(className);
            // Only public methods are searched, and among overloads the first one with a matching
            // name wins. If nothing matches, get() throws, and the catch below absorbs it.
            Method method = Arrays.stream(cls.getMethods()).filter(v -> v.getName().equals(methodName)).findFirst().get();
            CancelTenant methodTenant = method.getAnnotation(CancelTenant.class);
            tenant = Optional.ofNullable(methodTenant);
        } catch (Exception e) {
            // 忽略，改从类上查找
        }

        // A method-level annotation, even one with value false, takes precedence over the
        // class-level one.
        if (!tenant.isPresent()) {
            try {
                CancelTenant classTenant = cls.getAnnotation(CancelTenant.class);
                tenant = Optional.ofNullable(classTenant);
            } catch (Exception e) {
                log.error(ExceptionUtils.toString(e));
            }
        }
        return tenant;
    }

}
