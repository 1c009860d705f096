package com.quatatec.dynamicdatasource.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;
import com.quatatec.dynamicdatasource.async.TenantAsyncProperties;
import com.quatatec.dynamicdatasource.interceptor.TenantInterceptor;

import java.util.Arrays;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The jobs, through the example app as it starts with {@code mvn spring-boot:run} (its routes point
 * at its own fixed port).
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class ExampleApplicationTest {

    @Autowired
    @Qualifier("dataSource")
    DataSource dataSource;

    @Autowired
    @Qualifier("primary")
    DataSource primaryDataSource;

    @Autowired
    TestRestTemplate rest;

    @Autowired
    TenantInterceptor tenantInterceptor;

    @Autowired
    ThreadPoolTaskExecutor tenantAwareExecutor;

    @Autowired
    TenantAsyncProperties tenantAsyncProperties;

    /** GET on the example with the tenantId header when tenant is not null. */
    String get(String path, String tenant) {
        HttpHeaders headers = new HttpHeaders();
        if (tenant != null) {
            headers.set("tenantId", tenant);
        }
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
    }

    @Test
    void startLoadsValidActiveTenantsAndReadsPrimaryWithoutTenant() throws Exception {
        Map<String, DataSource> sources = dataSource.unwrap(DynamicRoutingDataSource.class).getDataSources();
        assertTrue(sources.keySet().containsAll(Arrays.asList("master", "a", "b")));
        assertFalse(sources.containsKey("c"), "valid = 0");
        assertFalse(sources.containsKey("d"), "status = 0");
        assertEquals("PRIMARY", rest.getForObject("/example/read", String.class));
    }

    @Test
    void requestRunsOnItsTenantsDatabaseAndPopsTheTenant() throws Exception {
        assertEquals("TENANT_A", get("/example/read", "a"));
        assertEquals("TENANT_B", get("/example/read", "b"));
        assertEquals("PRIMARY", get("/example/read", null));
        assertEquals("PRIMARY", get("/example/read", ""));

        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("tenantId", "a");
        MockHttpServletResponse response = new MockHttpServletResponse();
        tenantInterceptor.preHandle(request, response, null);
        assertEquals("a", DynamicDataSourceContextHolder.peek());
        tenantInterceptor.afterCompletion(request, response, null, null);
        assertNull(DynamicDataSourceContextHolder.peek());
    }

    @Test
    void tenantAddedAfterStartIsLoadedOnItsFirstRequest() {
        new JdbcTemplate(primaryDataSource).update(
                "INSERT INTO t_sys_data_sources (tenant_id, url, username, password, driver_class_name, valid, status) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?)",
                "e", "jdbc:h2:mem:tenant_e;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:example/tenant.sql'",
                "sa", "", "org.h2.Driver", 1, 1);
        assertEquals("TENANT_E", get("/example/read", "e"));
    }

    @Test
    void asyncTaskReadsTheSubmittingRequestsTenant() {
        assertEquals("TENANT_B", get("/example/async-read", "b"));
        assertEquals("PRIMARY", get("/example/async-read", null));
        assertEquals(tenantAsyncProperties.getAsync().getCorePoolSize(), tenantAwareExecutor.getCorePoolSize());
        assertEquals(tenantAsyncProperties.getAsync().getMaxPoolSize(), tenantAwareExecutor.getMaxPoolSize());
    }

    @Test
    void unknownTenantFallsBackToPrimary() {
        assertEquals("PRIMARY", get("/example/read", "no-such-tenant"));
    }
}
