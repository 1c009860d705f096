/*
 * Enables Spring async support and defines a thread pool executor bean named tenantAwareExecutor.
 * Its sizes come from the async section of TenantAsyncProperties. Each submitted task passes
 * through the injected propagator, so async work runs under the submitter's datasource key.
 */
package com.quatatec.dynamicdatasource.async;

import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableAsync
public class TenantAsyncAutoConfiguration {

    @Autowired
    private TenantContextPropagator propagator;

    @Autowired
    private TenantAsyncProperties tenantAsyncProperties;

    @Bean(name = "tenantAwareExecutor")
    public Executor tenantAwareExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(tenantAsyncProperties.getAsync().getCorePoolSize());
        executor.setMaxPoolSize(tenantAsyncProperties.getAsync().getMaxPoolSize());
        executor.setQueueCapacity(tenantAsyncProperties.getAsync().getQueueCapacity());
        executor.setThreadNamePrefix("Tenant-Async-");
        if(propagator != null) {
            // The decorator is applied when a task is submitted, on the calling thread, which is
            // where wrap reads the key.
            executor.setTaskDecorator(runnable -> propagator.wrap(runnable));
        }
        // initialize builds the pool from the settings above, so the decorator has to be set
        // before this call.
        executor.initialize();
        return executor;
    }
}
