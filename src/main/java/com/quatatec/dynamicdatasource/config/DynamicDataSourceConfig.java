/*
 * Sets up multi-tenant data access with three parts: a provider that reads tenant data sources
 * from t_sys_data_sources using the primary's connection settings, a separate DataSource for the
 * primary itself, and a Feign interceptor that sends the tenant id as a header. The provider's
 * result is the configured map extended with one entry per new tenant id read from the table.
 */
package com.quatatec.dynamicdatasource.config;

import com.baomidou.dynamic.datasource.provider.AbstractJdbcDataSourceProvider;
import com.baomidou.dynamic.datasource.provider.DynamicDataSourceProvider;
import com.baomidou.dynamic.datasource.spring.boot.autoconfigure.DataSourceProperty;
import com.baomidou.dynamic.datasource.spring.boot.autoconfigure.DynamicDataSourceProperties;
import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;

import feign.RequestInterceptor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Configuration
public class DynamicDataSourceConfig {

    // 创建动态数据源
    @Bean
    public DynamicDataSourceProvider dynamicDataSourceProvider(DynamicDataSourceProperties properties) {
        // This is the properties' own map. executeStmt adds tenant entries to it and returns the
        // same object, so the configured sources stay in the result.
        Map<String, DataSourceProperty> datasourceMap = properties.getDatasource();
        // 通过 properties 读取配置的数据源集合

        // 创建 JDBC 动态数据源提供者
        DataSourceProperty masterDataSourceProperty = datasourceMap.get(properties.getPrimary());
        // The primary's driver, URL and credentials are the connection settings this provider uses
        // to run executeStmt.
        return new AbstractJdbcDataSourceProvider(
                masterDataSourceProperty.getDriverClassName(),
                masterDataSourceProperty.getUrl(),
                masterDataSourceProperty.getUsername(),
                masterDataSourceProperty.getPassword()
        ) {
            @Override
            protected Map<String, DataSourceProperty> executeStmt(Statement statement) {
                // Only rows with valid = 1 and status = 1 become data sources.
                try (ResultSet resultSet = statement.executeQuery(
                        " SELECT tenant_id, url, username, password, driver_class_name FROM t_sys_data_sources " +
                                "where valid = 1 and status = 1")) {
                    while (resultSet.next()) {
                        String tenantId = resultSet.getString("tenant_id");
                        String username = resultSet.getString("username");
                        String password = resultSet.getString("password");
                        String url = resultSet.getString("url");
                        String driver = resultSet.getString("driver_class_name");

                        addDatasource(tenantId, username, password, url, driver, datasourceMap);
                    }
                } catch (SQLException e) {
                    // A SQLException ends the loop. Tenants read before it stay in the map, which
                    // is still returned.
                    e.printStackTrace();
                }

                return datasourceMap;
            }
        };
    }

    /**
     * A plain DataSource for the primary, built straight from its properties and exposed under the
     * "primary" qualifier that RouteRepository injects.
     */
    @Bean
    @Qualifier("primary")
    public DataSource primaryDataSource(DynamicDataSourceProperties properties) {
        DataSourceProperty masterDataSourceProperty = properties.getDatasource().get(properties.getPrimary());
        return DataSourceBuilder.create()
                .driverClassName(masterDataSourceProperty.getDriverClassName())
                .url(masterDataSourceProperty.getUrl())
                .username(masterDataSourceProperty.getUsername())
                .password(masterDataSourceProperty.getPassword())
                .build();
    }

    private void addDatasource(String tenantId, String username, String password, String url, String driver, Map<String, DataSourceProperty> datasourceMap) {
        // Adds an entry only when the map already holds entries and lacks this tenant id.
        // Configured sources therefore win over table rows, and a repeated tenant keeps its first
        // row. For example, configured {master} with rows t1, t1, master ends as {master, t1}.
        if (!datasourceMap.isEmpty() && !datasourceMap.containsKey(tenantId)) {
            synchronized (this) {
                // Checked again under the lock on this config object, in case another caller added
                // the same tenant between the first check and taking the lock.
                if (!datasourceMap.containsKey(tenantId)) {
                    DataSourceProperty property = new DataSourceProperty();
                    property.setUsername(username);
                    property.setUrl(url);
                    property.setDriverClassName(driver);
                    property.setPassword(password);
                    datasourceMap.put(tenantId, property);
                }
            }
        }
    }

    @Bean
    public RequestInterceptor tenantIdFeignInterceptor() {
        return requestTemplate -> {
            // 这里使用 RequestContextHolder 或类似的机制来保存和检索 tenantId
            // 以便在这些请求上下文中获取正确的 tenantId
            String tenantId = DynamicDataSourceContextHolder.peek();
            // Falls back to the request-scoped "tenantId" attribute. requireNonNull throws when no
            // request is bound to the thread, and a missing attribute becomes the text "null".
            if (tenantId == null) {
                tenantId = String.valueOf(Objects.requireNonNull(RequestContextHolder.getRequestAttributes()).getAttribute("tenantId", RequestAttributes.SCOPE_REQUEST));
            }
            requestTemplate.header("tenantId", tenantId);
        };
    }
}
