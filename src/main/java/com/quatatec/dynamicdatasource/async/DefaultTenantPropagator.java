/*
 * Captures the submitting thread's datasource key when a task is wrapped, then on the running
 * thread pushes it before the task and polls after.
 */
package com.quatatec.dynamicdatasource.async;

import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;

import org.springframework.context.annotation.Configuration;

@Configuration
public class DefaultTenantPropagator implements TenantContextPropagator{

    @Override
    public Runnable wrap(Runnable runnable) {
        // Read at wrap time, on the submitting thread, not when the task later runs.
        String tenantId = DynamicDataSourceContextHolder.peek();
        return () -> {
            try {
                if (tenantId != null) {
                    DynamicDataSourceContextHolder.push(tenantId);
                }
                runnable.run();
            } finally {
                // Runs even when the task throws, so the pushed key does not stay on the pool
                // thread.
                DynamicDataSourceContextHolder.poll();
            }
        };
    }
}
