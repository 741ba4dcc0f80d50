/*
 * Base for a Spring MVC interceptor whose subclasses supply the tenant details for each request
 * through fillTenantInfo, which also decides whether the request goes on. It clears
 * TenantContextHolder when handling ends or turns asynchronous.
 */
package top.doudou.mybatis.plus.tenant;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

import top.doudou.mybatis.plus.context.TenantContextHolder;

public abstract class AbsTenantHandlerInterceptor extends HandlerInterceptorAdapter {

    private static final Logger log = LoggerFactory.getLogger(AbsTenantHandlerInterceptor.class);

    /**
     * 填充租户参数
     *
     * @param request  request
     * @param response response
     * @param handler  handler
     * @return 是否填充租户参数
     */
    public abstract boolean fillTenantInfo(HttpServletRequest request, HttpServletResponse response, Object handler);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // A false result stops Spring from calling the handler.
        return fillTenantInfo(request, response, handler);
    }

    @Override
    public void afterConcurrentHandlingStarted(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Spring calls this instead of afterCompletion when the request thread is released for
        // asynchronous handling.
        TenantContextHolder.clear();
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        // Spring runs this even when the handler threw.
        TenantContextHolder.clear();
    }
}
