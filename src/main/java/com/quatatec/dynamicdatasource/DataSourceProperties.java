/*
 * Binds spring.datasource.default-url and related keys into Lombok-generated accessors that are
 * used to build the default and per-tenant connections.
 */
package com.quatatec.dynamicdatasource;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "spring.datasource")
@Data
public class DataSourceProperties {
    private String defaultUrl;
    /**
     * Text replaced in defaultUrl with schemaPrefix plus a tenant id.
     */
    private String defaultDatabase;
    private String defaultUsername;
    private String defaultPassword;
    private String defaultDriverClassName;
    private String schemaPrefix;
}
