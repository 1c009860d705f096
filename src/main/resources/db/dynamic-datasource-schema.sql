-- Tables read by the starter from the primary database.
CREATE TABLE IF NOT EXISTS t_sys_data_sources (
    tenant_id         VARCHAR(64)  NOT NULL PRIMARY KEY,
    url               VARCHAR(512) NOT NULL,
    username          VARCHAR(128),
    password          VARCHAR(128),
    driver_class_name VARCHAR(128) NOT NULL,
    valid             INT          NOT NULL DEFAULT 1,
    status            INT          NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS t_sys_service_route (
    tenant_id            VARCHAR(64)  NOT NULL,
    module_name          VARCHAR(128) NOT NULL,
    call_type            VARCHAR(16)  NOT NULL,
    http_url             VARCHAR(512),
    service_name         VARCHAR(128),
    service_context_path VARCHAR(256),
    valid                INT          NOT NULL DEFAULT 1,
    PRIMARY KEY (tenant_id, module_name)
);
