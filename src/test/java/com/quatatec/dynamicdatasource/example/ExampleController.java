/*
 * Example endpoints that show each tenant feature: a read of t_example through the routing data
 * source, the same read on the tenant-aware executor, and a call to the module "example" whose
 * route loops back to the echo endpoint. The database or route used depends on the tenant current
 * for the request thread, not on any argument.
 */
package com.quatatec.dynamicdatasource.example;

import com.quatatec.dynamicdatasource.call.ServiceCaller;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/example")
public class ExampleController {

    /**
     * Built on the routing data source, so each query goes to the tenant that is current on the
     * calling thread.
     */
    private final JdbcTemplate jdbcTemplate;

    @Autowired
    ServiceCaller serviceCaller;

    @Autowired
    @Qualifier("tenantAwareExecutor")
    Executor tenantAwareExecutor;

    public ExampleController(@Qualifier("dataSource") DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /** The name of the database that the current tenant's SQL runs on. */
    @GetMapping("/read")
    public String read() {
        return jdbcTemplate.queryForObject("SELECT name FROM t_example", String.class);
    }

    /** The same read, run on the tenantAwareExecutor. */
    @GetMapping("/async-read")
    public String asyncRead() {
        // join blocks the request thread until the pool thread returns, so the response carries
        // the result of the async read.
        return CompletableFuture.supplyAsync(this::read, tenantAwareExecutor).join();
    }

    /** Calls the module "example" through its route; it lands on {@link #echo}. */
    @GetMapping("/call")
    public String call(@RequestParam String msg) {
        return serviceCaller.call("example", "/echo", HttpMethod.GET, false,
                Collections.singletonMap("msg", msg), String.class);
    }

    @GetMapping("/echo")
    public String echo(@RequestParam String msg,
                       @RequestHeader(value = "tenantId", required = false) String tenantId) {
        // A missing tenantId header leaves tenantId null, which is concatenated as "null".
        return "echo " + msg + " for tenant " + tenantId;
    }
}
