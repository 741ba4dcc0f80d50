/*
 * Wires the tenant library into MyBatis-Plus on an in-memory H2 database and runs queries as
 * different tenants. open builds the session factory once, adding the GloomyLockFindList method
 * and a pagination interceptor whose tenant parser reads TenantContextHolder. It then recreates
 * the item table and inserts each row under its own tenant. useTenant and TenantInterceptor both
 * replace the thread's context, which stays in place until it is replaced or cleared.
 */
package top.doudou.mybatis.plus.example;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.MybatisSqlSessionFactoryBuilder;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.injector.AbstractMethod;
import com.baomidou.mybatisplus.core.injector.DefaultSqlInjector;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.Constants;
import com.baomidou.mybatisplus.core.toolkit.GlobalConfigUtils;
import com.baomidou.mybatisplus.extension.plugins.PaginationInterceptor;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import top.doudou.mybatis.plus.context.TenantContext;
import top.doudou.mybatis.plus.context.TenantContextHolder;
import top.doudou.mybatis.plus.mapper.GloomyLockFindList;
import top.doudou.mybatis.plus.tenant.AbsTenantHandlerInterceptor;
import top.doudou.mybatis.plus.tenant.AbstractTenantSqlParser;
import top.doudou.mybatis.plus.tenant.SqlParserFilter;
import top.doudou.mybatis.plus.tenant.annotation.CancelTenant;

/**
 * An application's wiring of the library, on H2. Arguments: items as name:tenantId.
 */
public class Example {

    public static class Item {
        public Long id;
        public String name;

        @Override
        public String toString() {
            return name;
        }
    }

    public interface ItemMapper extends BaseMapper<Item> {
        List<Item> gloomyLockFindList(@Param(Constants.WRAPPER) Wrapper<Item> wrapper);

        @CancelTenant
        @Select("SELECT * FROM item")
        List<Item> selectAll();
    }

    public static class TenantInterceptor extends AbsTenantHandlerInterceptor {
        @Override
        public boolean fillTenantInfo(HttpServletRequest request, HttpServletResponse response, Object handler) {
            // A missing header returns false and leaves the context untouched; a non-numeric
            // header makes Long.valueOf throw NumberFormatException.
            String tenantId = request.getHeader("tenant-id");
            if (tenantId == null) {
                return false;
            }
            useTenant(Long.valueOf(tenantId));
            return true;
        }
    }

    /**
     * Always installs a fresh context rather than editing the current one, so a filter flag set
     * earlier is dropped and goes back to false.
     */
    public static void useTenant(Long tenantId) {
        TenantContext context = new TenantContext();
        context.setTenantId(tenantId);
        TenantContextHolder.set(context);
    }

    private static SqlSessionFactory factory;

    // Opens a session on a new item table holding the items.
    public static SqlSession open(String... items) throws Exception {
        if (factory == null) {
            // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the unpooled
            // connections that sessions open, so the table outlives a single session.
            MybatisConfiguration configuration = new MybatisConfiguration(new Environment("h2", new JdbcTransactionFactory(),
                    new UnpooledDataSource("org.h2.Driver", "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1", "sa", "")));
            GlobalConfigUtils.getGlobalConfig(configuration).setSqlInjector(new DefaultSqlInjector() {
                @Override
                public List<AbstractMethod> getMethodList(Class<?> mapperClass) {
                    List<AbstractMethod> methods = super.getMethodList(mapperClass);
                    methods.add(new GloomyLockFindList());
                    return methods;
                }
            });
            PaginationInterceptor interceptor = new PaginationInterceptor();
            // The column name must match tenant_id in the CREATE TABLE below. value() is null when
            // the thread has no context, and ExampleTest expects a query then to fail with an
            // IllegalArgumentException cause.
            interceptor.setSqlParserList(Collections.singletonList(new AbstractTenantSqlParser<Long>("tenant_id") {
                @Override
                public Long value() {
                    return TenantContextHolder.getOp().map(TenantContext::getTenantId).orElse(null);
                }
            }));
            interceptor.setSqlParserFilter(new SqlParserFilter());
            configuration.addInterceptor(interceptor);
            configuration.addMapper(ItemMapper.class);
            factory = new MybatisSqlSessionFactoryBuilder().build(configuration);
        }
        SqlSession session = factory.openSession(true);
        // Dropping first means each call starts from only the given items, and it also wipes the
        // rows seen by any session opened earlier.
        session.getConnection().createStatement().execute(
                "DROP TABLE IF EXISTS item; CREATE TABLE item(id BIGINT PRIMARY KEY, name VARCHAR(50), tenant_id BIGINT)");
        // Each text must be name:tenantId; a missing colon fails on item[1], and a non-numeric id
        // throws NumberFormatException. The tenant is set before each insert, so "pen:2" is stored
        // under tenant 2. The context is left at the last item's tenant.
        for (String text : items) {
            String[] item = text.split(":");
            useTenant(Long.valueOf(item[1]));
            Item row = new Item();
            row.name = item[0];
            session.getMapper(ItemMapper.class).insert(row);
        }
        return session;
    }

    /**
     * Needs at least one argument, because args[0] names the item to lock. With "pen:1 ink:1
     * pen:2", tenant 1 sees pen and ink, and selectAll sees all three.
     */
    public static void main(String[] args) throws Exception {
        try (SqlSession session = open(args)) {
            ItemMapper mapper = session.getMapper(ItemMapper.class);
            useTenant(1L);
            System.out.println("tenant 1: " + mapper.selectList(null));
            String name = args[0].split(":")[0];
            System.out.println("tenant 1, locked " + name + ": " + mapper.gloomyLockFindList(new QueryWrapper<Item>().eq("name", name)));
            System.out.println("@CancelTenant: " + mapper.selectAll());
            MockHttpServletRequest request = new MockHttpServletRequest();
            request.addHeader("tenant-id", "2");
            // With the header set, preHandle makes tenant 2 current on this thread, replacing
            // tenant 1.
            new TenantInterceptor().preHandle(request, new MockHttpServletResponse(), null);
            // The same selectList(null) already ran in this session under tenant 1. MyBatis's
            // session cache keys on statement and parameters, not on tenant, so without this the
            // cached tenant 1 rows could come back.
            session.clearCache();
            System.out.println("request, tenant-id 2: " + mapper.selectList(null));
        }
    }
}
