/*
 * Builds the primary routing data source and a tenant-keyed map of data sources whose contents are
 * pushed into the router. routingDataSource seeds the router with the default connection, both as
 * its fallback and as target "0". getDataSource derives a tenant connection lazily from the
 * default settings, while addDataSource registers one from explicit settings; both copy the whole
 * map into the router's targets and re-run afterPropertiesSet. Either method needs
 * routingDataSource to have run first, since that is where the router field is set.
 */
package com.quatatec.dynamicdatasource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class DataSourceService {
    /**
     * Maps tenant id to data source. The default connection is never put here, and each change is
     * copied wholesale into the router.
     */
    private final Map<String, DataSource> dataSourceMap = new ConcurrentHashMap<>();

    private final DataSourceProperties dataSourceProperties;

    private DynamicRoutingDataSource dynamicRoutingDataSource;

    @Bean
    @Primary
    public DataSource routingDataSource() {
        dynamicRoutingDataSource = new DynamicRoutingDataSource();
        // Through the configuration proxy this returns the same singleton bean as
        // createDefaultDataSource rather than a second instance.
        DataSource defaultDataSource = createDefaultDataSource(); // 创建默认数据源
        dynamicRoutingDataSource.setDefaultTargetDataSource(defaultDataSource);
        // 添加默认数据源到目标数据源映射中
        HashMap<Object, Object> targetDataSources = new HashMap<>();
        targetDataSources.put("0", defaultDataSource);
        dynamicRoutingDataSource.setTargetDataSources(targetDataSources);
        // 初始化动态数据源的目标数据源映射
        dynamicRoutingDataSource.afterPropertiesSet();
        return dynamicRoutingDataSource;
    }

    //构造器注入属性
    @Autowired
    public DataSourceService(DataSourceProperties dataSourceProperties) {
        this.dataSourceProperties = dataSourceProperties;
    }

    @Bean
    public DataSource createDefaultDataSource() {
        String url = dataSourceProperties.getDefaultUrl();
        String username = dataSourceProperties.getDefaultUsername();
        String password = dataSourceProperties.getDefaultPassword();
        String driverClassName = dataSourceProperties.getDefaultDriverClassName();
        return DataSourceBuilder.create()
                .url(url)
                .username(username)
                .password(password)
                .driverClassName(driverClassName)
                .build();
    }

    public synchronized DataSource getDataSource(String tenantId) {
        // Synchronized with addDataSource, so a new tenant's data source is built once and the
        // router's targets are rebuilt by one caller at a time.
        if (!dataSourceMap.containsKey(tenantId)) {
            DataSource dataSource = createDataSource(tenantId);
            // Only a successful build is cached, so a failed tenant is retried on its next lookup.
            if(dataSource!=null){
                // 将新数据源保存到数据源映射中
                dataSourceMap.put(tenantId, dataSource);
                // 更新动态数据源的目标数据源映射
                dynamicRoutingDataSource.setTargetDataSources(new HashMap<>(dataSourceMap));
                dynamicRoutingDataSource.afterPropertiesSet();
            }
        }
        // 返回对应租户ID的数据源
        return dataSourceMap.get(tenantId);
    }

    // 创建新数据源的逻辑
    private DataSource createDataSource(String tenantId) {
        // 创建并配置新的数据源
        try {
            String schemaPrefix = dataSourceProperties.getSchemaPrefix();
            // String.replace swaps every occurrence: with defaultDatabase main, schemaPrefix
            // tenant_ and tenant 42, a URL ending /main becomes one ending /tenant_42, and any
            // other main in the URL changes too.
            String url = dataSourceProperties.getDefaultUrl().replace(dataSourceProperties.getDefaultDatabase(), schemaPrefix + tenantId);
            String username = dataSourceProperties.getDefaultUsername();
            String password = dataSourceProperties.getDefaultPassword();
            String driverClassName = dataSourceProperties.getDefaultDriverClassName();
            return DataSourceBuilder.create()
                    .url(url)
                    .username(username)
                    .password(password)
                    .driverClassName(driverClassName)
                    .build();
        } catch (Exception e){
            // Any exception, such as a null defaultDatabase making replace throw, is printed and
            // turns into a null result.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An already-known tenant id is left untouched, so the first registration wins; unlike
     * createDataSource, build failures here reach the caller.
     */
    public synchronized void addDataSource(String tenantId, String url, String username, String password, String driverClassName) {
        if (!dataSourceMap.containsKey(tenantId)) {
            DataSource dataSource = DataSourceBuilder.create()
                    .url(url)
                    .username(username)
                    .password(password)
                    .driverClassName(driverClassName)
                    .build();
            if(null!=dataSource){
                dataSourceMap.put(tenantId, dataSource);
                dynamicRoutingDataSource.setTargetDataSources(new HashMap<>(dataSourceMap));
                dynamicRoutingDataSource.afterPropertiesSet();
            }
        }
    }
}
