/*
 * Contract for wrapping a task so it carries the caller's tenant context.
 */
package com.quatatec.dynamicdatasource.async;

public interface TenantContextPropagator {
    Runnable wrap(Runnable runnable);
}
