/*
 * Finds the service route for a tenant and module in the t_sys_service_route table, keeping
 * results in a Caffeine cache keyed by both values for five minutes after each write. The table is
 * read through a JdbcTemplate on the "primary" data source, and each valid row is copied into a
 * Route. Callers get null when no single valid row matches or when the query fails.
 */
package com.quatatec.dynamicdatasource.call.registry;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class RouteRepository {

    private JdbcTemplate jdbcTemplate;

    /**
     * Spring calls this once on the bean, and queryFromDb reads through the template it sets.
     */
    @Autowired
    public void defaultJdbcTemplate(@Qualifier("primary") DataSource ds) {
        jdbcTemplate = new JdbcTemplate(ds);
    }

    // 缓存过期时间为5分钟
    private final Cache<Key, Route> cache = Caffeine.newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .refreshAfterWrite(5, TimeUnit.MINUTES)
            .build(key -> queryFromDb(key.tenantId, key.module));

    public Route getRoute(String tenantId, String module) {
        // A null or empty tenant is looked up as "default", so getRoute(null, "order") and
        // getRoute("", "order") share the cache entry for key ("default", "order").
        if (null == tenantId || tenantId.isEmpty()) tenantId = "default";
        // On a miss, the mapping function queries the table. Caffeine stores nothing for a null
        // result, so a module without a route is queried again on every call.
        return cache.get(new Key(tenantId, module), key -> queryFromDb(key.tenantId, key.module));
    }

    private Route queryFromDb(String tenantId, String module) {
        try {
            // queryForObject throws when zero rows or more than one row match. The catch turns
            // that, and any other failure, into null.
            return jdbcTemplate.queryForObject(
                    "SELECT tenant_id, module_name, call_type, http_url, service_name, service_context_path FROM t_sys_service_route " +
                            "WHERE valid = 1 and tenant_id = ? AND module_name = ?",
                    new Object[]{tenantId, module}, (rs, rowNum) -> {
                        Route rout = new Route();
                        rout.setTenantId(rs.getString("tenant_id"));
                        rout.setModuleName(rs.getString("module_name"));
                        rout.setCallType(rs.getString("call_type"));
                        rout.setHttpUrl(rs.getString("http_url"));
                        rout.setServiceName(rs.getString("service_name"));
                        rout.setServiceContextPath(rs.getString("service_context_path"));
                        return rout;
                    }
            );

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Cache key compared by tenant and module together. Both fields use null-safe equality and
     * hashing, so a null module still works as a key.
     */
    public static class Key {

        private final String tenantId;
        private final String module;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Key key = (Key) o;
            return Objects.equals(tenantId, key.tenantId) && Objects.equals(module, key.module);
        }

        @Override
        public int hashCode() {
            return Objects.hash(tenantId, module);
        }

        public Key(String tenantId, String module) {
            this.tenantId = tenantId;
            this.module = module;
        }


    }

    // Route类表示路由信息
    public static class Route {

        private String tenantId;
        private String moduleName;
        /**
         * InvokerRegistry compares this value against each invoker's supports method to choose how
         * the call is made.
         */
        private String callType;
        private String httpUrl;
        private String serviceName;
        private String serviceContextPath;

        public String getTenantId() {
            return tenantId;
        }

        public void setTenantId(String tenantId) {
            this.tenantId = tenantId;
        }

        public String getModuleName() {
            return moduleName;
        }

        public void setModuleName(String moduleName) {
            this.moduleName = moduleName;
        }

        public String getCallType() {
            return callType;
        }

        public void setCallType(String callType) {
            this.callType = callType;
        }

        public String getHttpUrl() {
            return httpUrl;
        }

        public void setHttpUrl(String httpUrl) {
            this.httpUrl = httpUrl;
        }

        public String getServiceName() {
            return serviceName;
        }

        public void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }

        public String getServiceContextPath() {
            return serviceContextPath;
        }

        public void setServiceContextPath(String serviceContextPath) {
            this.serviceContextPath = serviceContextPath;
        }
    }
}
