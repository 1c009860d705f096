/*
 * Routes each web request to a tenant's own database, named by a request header. preHandle pushes
 * the header value onto the routing context. On a tenant's first request, it also reads that
 * tenant's connection settings from the main database and registers a new pool under that key.
 * afterCompletion pops the context when the request ends, and the bean registers itself as the
 * interceptor.
 */
package com.quatatec.dynamicdatasource.interceptor;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.baomidou.dynamic.datasource.creator.DefaultDataSourceCreator;
import com.baomidou.dynamic.datasource.spring.boot.autoconfigure.DataSourceProperty;
import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;
import com.quatatec.dynamicdatasource.cons.DynamicConstant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Component
public class TenantInterceptor implements HandlerInterceptor, WebMvcConfigurer {
    /**
     * Unwrapped in preHandle to reach the routing pool map, and also used to look up tenant
     * settings.
     */
    @Autowired
    DataSource dataSource;

    @Autowired
    DefaultDataSourceCreator defaultDataSourceCreator;
    
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Added with no path patterns, so it runs for every request that Spring MVC maps to a
        // handler.
        registry.addInterceptor(this);
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // 从请求头中获取租户ID
        String tenantId = request.getHeader(DynamicConstant.TENANT_ID);
        // With no header, or an empty one, nothing is pushed and the request keeps the default
        // routing.
        if (tenantId != null && !tenantId.isEmpty()) {
            // 将租户ID存储到请求上下文中，以供后续的业务逻辑处理
            request.setAttribute(DynamicConstant.TENANT_ID, tenantId);
            // Later queries on this thread choose their data source by this key.
            DynamicDataSourceContextHolder.push(tenantId);


            try {
                DynamicRoutingDataSource routingDataSource = dataSource.unwrap(DynamicRoutingDataSource.class);
                Map<String, DataSource> tenantDataSourceMap = routingDataSource.getDataSources();
                // The quick check avoids locking for tenants already known. The repeat check under
                // the lock stops two first requests for the same tenant from both creating a pool.
                if (!tenantDataSourceMap.containsKey(tenantId)) {
                    synchronized(this) {
                        if (!tenantDataSourceMap.containsKey(tenantId)) {
                            // Holds at most one row because of the limit. If the tenant has no
                            // valid, active row, nothing is added and the request still goes on.
                            List<Map<String, String>> maps =
                                    loadDataSourceConfigsFromDefaultDataSource(dataSource, tenantId);

                            // 遍历多租户信息
                            for (Map<String, String> map : maps) {
                               DataSource tenantDataSource =  defaultDataSourceCreator.createDataSource(new DataSourceProperty()
                                        .setPoolName(map.get("tenantId"))
                                        .setUrl(map.get("url"))
                                        .setUsername(map.get("username"))
                                        .setPassword(map.get("password"))
                                        .setDriverClassName(map.get("driverClassName")));
                               // Added under the row's tenant_id, which the query's filter ties to
                               // the header value, so the next containsKey check finds it.
                               routingDataSource.addDataSource(map.get("tenantId"),tenantDataSource);
                            }
                        }
                    }
                    
                }

            } catch (Exception e) {
                // afterCompletion does not run when preHandle throws, so the tenant is popped here
                DynamicDataSourceContextHolder.poll();
                throw e;
            }
        }
        // Always returns true, so no request is rejected here, even one for an unknown tenant.
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        // 请求完成后清理数据源上下文
        DynamicDataSourceContextHolder.poll();
    }

    private List<Map<String, String>> loadDataSourceConfigsFromDefaultDataSource(DataSource dataSource, String tenantId) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        return jdbcTemplate.query("SELECT tenant_id, url, username, password, driver_class_name FROM t_sys_data_sources where valid = 1 and status = 1 and tenant_id = ? limit 1", new Object[]{tenantId}, (rs, rowNum) -> {
            // Renames columns to the keys the pool builder reads; for example, driver_class_name
            // becomes driverClassName.
            Map<String, String> map = new HashMap<>();
            map.put("tenantId", rs.getString("tenant_id"));
            map.put("url", rs.getString("url"));
            map.put("username", rs.getString("username"));
            map.put("password", rs.getString("password"));
            map.put("driverClassName", rs.getString("driver_class_name"));
            return map;
        });
    }
}
