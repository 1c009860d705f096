package com.quatatec.dynamicdatasource.cons;

/**
 * Holds shared key names; TENANT_ID is the "tenantId" key string.
 */
public class Constant {

    /**
     * 租户 ID 的key
     */
    public final static String TENANT_ID = "tenantId";

}
