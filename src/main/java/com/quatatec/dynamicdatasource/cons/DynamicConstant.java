/*
 * Holds the shared key naming the tenant header and request attribute.
 */
package com.quatatec.dynamicdatasource.cons;

public class DynamicConstant {
    // 租户ID，用于处理、识别访问时所需的租户ID
    public final static String TENANT_ID = "tenantId";
}
