/*
 * Checks the example's tenant isolation against three rows: pen and ink for tenant 1, and pen for
 * tenant 2. Each test gets a freshly recreated table with tenant 1 current. The thread's context
 * is cleared afterwards so no tenant leaks into the next test.
 */
package top.doudou.mybatis.plus.example;

import static org.junit.jupiter.api.Assertions.*;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.Constants;

import java.util.Collections;
import java.util.List;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import top.doudou.mybatis.plus.context.TenantContextHolder;
import top.doudou.mybatis.plus.example.Example.Item;
import top.doudou.mybatis.plus.example.Example.ItemMapper;
import top.doudou.mybatis.plus.example.Example.TenantInterceptor;
import top.doudou.mybatis.plus.tenant.annotation.CancelTenant;

class ExampleTest {

    @CancelTenant
    public interface AnyTenantMapper extends BaseMapper<Item> {
        @CancelTenant(false)
        @Select("SELECT * FROM item")
        List<Item> ownTenant();
    }

    private SqlSession session;
    private ItemMapper mapper;

    @BeforeEach
    void open() throws Exception {
        session = Example.open("pen:1", "ink:1", "pen:2");
        mapper = session.getMapper(ItemMapper.class);
        Example.useTenant(1L);
    }

    @AfterEach
    void close() {
        session.close();
        TenantContextHolder.clear();
    }

    @Test
    void lockedListReadsTheTenantsMatchingRowsForUpdate() {
        QueryWrapper<Item> wrapper = new QueryWrapper<Item>().eq("name", "pen");
        assertEquals("[pen]", mapper.gloomyLockFindList(wrapper).toString());
        // Built straight from the mapped statement, with the wrapper under Constants.WRAPPER, so
        // this checks the statement's own SQL ends in the row lock.
        String sql = session.getConfiguration().getMappedStatement(ItemMapper.class.getName() + ".gloomyLockFindList")
                .getBoundSql(Collections.singletonMap(Constants.WRAPPER, wrapper)).getSql();
        assertTrue(sql.trim().endsWith("for UPDATE"), sql);
    }

    @Test
    void tenantSeesAndChangesOnlyItsOwnRows() {
        assertEquals("[pen, ink]", mapper.selectList(null).toString());
        // Tenant 2 owns one row, so delete(null) removes only its pen. selectAll ignores the
        // tenant and finds tenant 1's two rows left.
        Example.useTenant(2L);
        assertEquals(1, mapper.delete(null));
        assertEquals("[pen, ink]", mapper.selectAll().toString());
        TenantContextHolder.clear();
        // With no context the tenant value is null, and the call fails with an
        // IllegalArgumentException as its cause.
        Exception e = assertThrows(Exception.class, () -> mapper.selectList(null));
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
    }

    @Test
    void cancelTenantAndFilterFlagSkipTheTenantCondition() {
        assertEquals(3, mapper.selectAll().size());
        session.getConfiguration().addMapper(AnyTenantMapper.class);
        AnyTenantMapper anyTenant = session.getMapper(AnyTenantMapper.class);
        assertEquals(3, anyTenant.selectList(null).size());
        assertEquals(2, anyTenant.ownTenant().size());
        // Flags the context that useTenant set in open(), so selectList returns all three rows
        // even though tenant 1 is current.
        TenantContextHolder.getOp().get().setFilter(true);
        assertEquals(3, mapper.selectList(null).size());
    }

    @Test
    void interceptorFillsTheTenantPerRequestAndClearsIt() throws Exception {
        TenantInterceptor interceptor = new TenantInterceptor();
        MockHttpServletRequest request = new MockHttpServletRequest();
        assertFalse(interceptor.preHandle(request, null, null));
        request.addHeader("tenant-id", "2");
        assertTrue(interceptor.preHandle(request, null, null));
        assertEquals("[pen]", mapper.selectList(null).toString());
        // afterCompletion and afterConcurrentHandlingStarted must each remove the context;
        // otherwise a finished request would leave its tenant on this thread.
        interceptor.afterCompletion(request, null, null, null);
        assertFalse(TenantContextHolder.getOp().isPresent());
        interceptor.preHandle(request, null, null);
        interceptor.afterConcurrentHandlingStarted(request, null, null);
        assertFalse(TenantContextHolder.getOp().isPresent());
    }
}
