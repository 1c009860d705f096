/*
 * Binds the "tenant.async" configuration keys to the pool sizes of the tenantAwareExecutor, which
 * default to 4 core threads, 16 maximum threads and a 100-task queue.
 */
package com.quatatec.dynamicdatasource.async;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "tenant")
@Data
public class TenantAsyncProperties {
    /**
     * Pool of the tenantAwareExecutor bean.
     */
    private Async async = new Async();

    @Data
    public static class Async {
        private int corePoolSize = 4;
        private int maxPoolSize = 16;
        private int queueCapacity = 100;
    }
}
