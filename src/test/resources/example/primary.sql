-- Run by H2 on each new connection to the primary database (INIT in its URL): idempotent.
RUNSCRIPT FROM 'classpath:db/dynamic-datasource-schema.sql';
RUNSCRIPT FROM 'classpath:example/tenant.sql';

MERGE INTO t_sys_data_sources KEY (tenant_id) VALUES
    ('a', 'jdbc:h2:mem:tenant_a;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM ''classpath:example/tenant.sql''', 'sa', '', 'org.h2.Driver', 1, 1),
    ('b', 'jdbc:h2:mem:tenant_b;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM ''classpath:example/tenant.sql''', 'sa', '', 'org.h2.Driver', 1, 1),
    ('c', 'jdbc:h2:mem:tenant_c;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM ''classpath:example/tenant.sql''', 'sa', '', 'org.h2.Driver', 0, 1),
    ('d', 'jdbc:h2:mem:tenant_d;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM ''classpath:example/tenant.sql''', 'sa', '', 'org.h2.Driver', 1, 0);

MERGE INTO t_sys_service_route KEY (tenant_id, module_name) VALUES
    ('a', 'example', 'HTTP', 'http://localhost:8089', NULL, '/example', 1),
    ('b', 'example', 'LOCAL', 'http://localhost:8089', NULL, '/example', 1),
    ('c', 'example', 'DISCOVERY', NULL, 'example-service', '/example', 1),
    ('default', 'example', 'HTTP', 'http://localhost:8089', NULL, '/example', 1);
