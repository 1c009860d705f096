/*
 * At startup, loads every row of t_sys_data_sources through the injected data source and registers
 * each as a tenant with DataSourceService. Runners execute once the context is refreshed, so the
 * routing bean already exists. A tenant id repeated in the table keeps its first row because
 * addDataSource ignores known ids.
 */
package com.quatatec.dynamicdatasource.loader;

import com.quatatec.dynamicdatasource.DataSourceService;
import com.quatatec.dynamicdatasource.config.DataSourceConfig;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class DataSourceConfigLoader implements CommandLineRunner {
    @Autowired
    private DataSourceService dataSourceService;
    @Autowired
    private DataSource defaultDataSource;

    @Override
    public void run(String... args) {
        System.out.println("DataSourceConfigLoader init");
        // 从数据库加载数据源配置信息
        List<DataSourceConfig> dataSourceConfigs = loadDataSourceConfigsFromDefaultDataSource(defaultDataSource);

        // 遍历每个数据源配置信息
        for (DataSourceConfig config : dataSourceConfigs) {
            // 添加数据源
            dataSourceService.addDataSource(
                    config.getTenantId(),
                    config.getUrl(),
                    config.getUsername(),
                    config.getPassword(),
                    config.getDriverClassName()
            );
        }
    }

    private List<DataSourceConfig> loadDataSourceConfigsFromDefaultDataSource(DataSource dataSource) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        String sql = "SELECT tenant_id, url, username, password, driver_class_name FROM t_sys_data_sources";
        // Each row becomes one config by column name; null columns stay null and are passed on to
        // the builder as is.
        return jdbcTemplate.query(sql, (rs, rowNum) -> {
            DataSourceConfig config = new DataSourceConfig();
            config.setTenantId(rs.getString("tenant_id"));
            config.setUrl(rs.getString("url"));
            config.setUsername(rs.getString("username"));
            config.setPassword(rs.getString("password"));
            config.setDriverClassName(rs.getString("driver_class_name"));
            return config;
        });
    }
}
