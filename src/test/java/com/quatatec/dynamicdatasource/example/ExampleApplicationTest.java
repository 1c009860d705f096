/*
 * Runs the example app on its fixed port and checks each tenant feature end to end through real
 * HTTP requests. It covers which database a request reads, tenants loaded at start and on first
 * use, the tenant carried into async tasks, service calls routed per tenant, and the tenant header
 * added to Feign and RestTemplate calls. Requests choose their tenant through the tenantId header,
 * and most checks read the name in t_example to see which database answered. Tests that push a
 * tenant onto the data source context pop it in finally, because that context is per thread and
 * would otherwise leak into later tests.
 */
package com.quatatec.dynamicdatasource.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;
import com.quatatec.dynamicdatasource.async.TenantAsyncProperties;
import com.quatatec.dynamicdatasource.call.http.OkHttpProperties;
import com.quatatec.dynamicdatasource.call.http.RestTemplateConfig;
import com.quatatec.dynamicdatasource.call.registry.InvokerRegistry;
import com.quatatec.dynamicdatasource.call.registry.RouteRepository;
import com.quatatec.dynamicdatasource.interceptor.TenantInterceptor;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The jobs, through the example app as it starts with {@code mvn spring-boot:run} (its routes point
 * at its own fixed port).
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class ExampleApplicationTest {

    /**
     * The routing data source: a query through it goes to the current tenant's database, or to the
     * primary when no tenant is set.
     */
    @Autowired
    @Qualifier("dataSource")
    DataSource dataSource;

    /**
     * The primary database itself, which holds the t_sys_data_sources tenant table.
     */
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

    @Autowired
    InvokerRegistry invokerRegistry;

    @Autowired
    RequestInterceptor tenantIdFeignInterceptor;

    /** GET on the example with the tenantId header when tenant is not null. */
    String get(String path, String tenant) {
        HttpHeaders headers = new HttpHeaders();
        if (tenant != null) {
            headers.set("tenantId", tenant);
        }
        // When tenant is null no header is sent, while "" still sends an empty header, which the
        // tests treat as a separate case.
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
    }

    @Test
    void startLoadsValidActiveTenantsAndReadsPrimaryWithoutTenant() throws Exception {
        // unwrap reaches the routing data source behind the bean so the test can list the data
        // sources loaded so far.
        Map<String, DataSource> sources = dataSource.unwrap(DynamicRoutingDataSource.class).getDataSources();
        assertTrue(sources.keySet().containsAll(Arrays.asList("master", "a", "b")));
        // Rows c and d exist in the tenant table but are skipped at start, one for valid = 0 and
        // one for status = 0.
        assertFalse(sources.containsKey("c"), "valid = 0");
        assertFalse(sources.containsKey("d"), "status = 0");
        assertEquals("PRIMARY", rest.getForObject("/example/read", String.class));
    }

    @Test
    void requestRunsOnItsTenantsDatabaseAndPopsTheTenant() throws Exception {
        assertEquals("TENANT_A", get("/example/read", "a"));
        assertEquals("TENANT_B", get("/example/read", "b"));
        assertEquals("PRIMARY", get("/example/read", null));
        // An empty header value is treated like a missing header and reads the primary.
        assertEquals("PRIMARY", get("/example/read", ""));

        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("tenantId", "a");
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Calls the interceptor directly: preHandle must push the header's tenant, and
        // afterCompletion must pop it and leave the context empty.
        tenantInterceptor.preHandle(request, response, null);
        assertEquals("a", DynamicDataSourceContextHolder.peek());
        tenantInterceptor.afterCompletion(request, response, null, null);
        assertNull(DynamicDataSourceContextHolder.peek());
    }

    @Test
    void tenantAddedAfterStartIsLoadedOnItsFirstRequest() {
        // The row is added after start, so tenant e can only be found by loading it on its first
        // request.
        String insert = "INSERT INTO t_sys_data_sources (tenant_id, url, username, password, driver_class_name, valid, status) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)";
        new JdbcTemplate(primaryDataSource).update(insert,
                "e", "jdbc:h2:mem:tenant_e;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:example/tenant.sql'",
                "sa", "", "org.h2.Driver", 1, 1);
        assertEquals("TENANT_E", get("/example/read", "e"));

        // A row whose data source cannot be built fails the request, with the tenant popped.
        new JdbcTemplate(primaryDataSource).update(insert, "f", "jdbc:h2:mem:tenant_f", "sa", "", "no.such.Driver", 1, 1);
        // Tenant f names a driver class that cannot be loaded, so building its data source fails
        // inside preHandle.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("tenantId", "f");
        assertThrows(RuntimeException.class, () -> tenantInterceptor.preHandle(request, new MockHttpServletResponse(), null));
        // Even when preHandle throws, no tenant is left on the context.
        assertNull(DynamicDataSourceContextHolder.peek());
    }

    @Test
    void asyncTaskReadsTheSubmittingRequestsTenant() {
        // The read runs on a pool thread, so it answers TENANT_B only if the executor carries the
        // submitting thread's tenant across.
        assertEquals("TENANT_B", get("/example/async-read", "b"));
        assertEquals("PRIMARY", get("/example/async-read", null));
        // The executor's pool sizes must come from the tenant.async properties.
        assertEquals(tenantAsyncProperties.getAsync().getCorePoolSize(), tenantAwareExecutor.getCorePoolSize());
        assertEquals(tenantAsyncProperties.getAsync().getMaxPoolSize(), tenantAwareExecutor.getMaxPoolSize());
    }

    @Test
    void unknownTenantFallsBackToPrimary() {
        // An id with no matching data source reads the primary instead of failing the request.
        assertEquals("PRIMARY", get("/example/read", "no-such-tenant"));
    }

    @Test
    void serviceCallTakesTheTenantsRouteForEachCallType() {
        assertEquals("echo hi for tenant a", get("/example/call?msg=hi", "a"));    // HTTP
        assertEquals("echo hi for tenant b", get("/example/call?msg=hi", "b"));    // LOCAL
        assertEquals("echo hi for tenant c", get("/example/call?msg=hi", "c"));    // DISCOVERY
        assertEquals("echo hi for tenant null", get("/example/call?msg=hi", null)); // route of "default"
    }

    @Test
    void invokerRegistryRefusesMissingRouteAndUnknownCallType() {
        // A null route fails before any call, with the message "No route found".
        RuntimeException noRoute = assertThrows(RuntimeException.class,
                () -> invokerRegistry.invoke(null, HttpMethod.GET, false, "/echo", null, String.class));
        assertEquals("No route found", noRoute.getMessage());
        // A route whose call type has no registered invoker fails with "No invoker found".
        RouteRepository.Route route = new RouteRepository.Route();
        route.setCallType("SOAP");
        RuntimeException noInvoker = assertThrows(RuntimeException.class,
                () -> invokerRegistry.invoke(route, HttpMethod.GET, false, "/echo", null, String.class));
        assertEquals("No invoker found", noInvoker.getMessage());
    }

    @Test
    void feignInterceptorSetsTheTenantHeader() {
        // First source: the tenant on the data source context is copied into the header.
        RequestTemplate fromStack = new RequestTemplate();
        DynamicDataSourceContextHolder.push("b");
        try {
            tenantIdFeignInterceptor.apply(fromStack);
        } finally {
            DynamicDataSourceContextHolder.poll();
        }
        assertEquals(Collections.singletonList("b"), fromStack.headers().get("tenantId"));

        // Second source, with the context empty: the tenantId attribute of the current servlet
        // request, bound to this thread through RequestContextHolder.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setAttribute("tenantId", "a");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        RequestTemplate fromRequest = new RequestTemplate();
        try {
            tenantIdFeignInterceptor.apply(fromRequest);
        } finally {
            // Unbinds the mock request so that later tests on this thread see no request.
            RequestContextHolder.resetRequestAttributes();
        }
        assertEquals(Collections.singletonList("a"), fromRequest.headers().get("tenantId"));
    }

    @Test
    void restTemplateConfigAddsTheTenantHeader() {
        // A bare context with only these two classes checks that the RestTemplate from
        // RestTemplateConfig sends the pushed tenant as the tenantId header, which the echo
        // endpoint then returns.
        new ApplicationContextRunner()
                .withUserConfiguration(OkHttpProperties.class, RestTemplateConfig.class)
                .run(context -> {
                    DynamicDataSourceContextHolder.push("a");
                    try {
                        // The URL is fixed to port 8089, so it reaches the running example only
                        // when the app listens on that port.
                        assertEquals("echo hi for tenant a", context.getBean(RestTemplate.class)
                                .getForObject("http://localhost:8089/example/echo?msg=hi", String.class));
                    } finally {
                        DynamicDataSourceContextHolder.poll();
                    }
                });
    }
}
