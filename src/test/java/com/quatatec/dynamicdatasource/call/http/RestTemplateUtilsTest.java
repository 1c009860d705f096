/*
 * Tests the HTTP helper against a real in-process server that echoes back what it received. Each
 * assertion therefore checks the method, URI, Content-Type, tenantId header and body that the
 * helper actually sent. The first test covers query building, encoding, JSON versus form bodies
 * and a method the helper does not send. The second builds the registry variant through Spring and
 * checks that it copies the tenant from the data source context into the request header.
 */
package com.quatatec.dynamicdatasource.call.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.HttpMethod;

class RestTemplateUtilsTest {

    /**
     * Counts handled requests so that a test can prove a call made no request at all.
     */
    static final AtomicInteger received = new AtomicInteger();

    static HttpServer server;

    static String url;

    @BeforeAll
    static void startServer() throws Exception {
        // Answers "METHOD URI CONTENT-TYPE TENANT-ID BODY" for each request it gets.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The single root context answers every path, including /x with any query string.
        server.createContext("/", exchange -> {
            received.incrementAndGet();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[1024];
                // Drains the request body; read returns -1 at the end of the stream, which ends
                // the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + exchange.getRequestHeaders().getFirst("tenantId") + " "
                    + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
            // The declared length equals the answer's byte count, so the client gets a complete
            // fixed-length response.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // Port 0 above let the system pick a free port, and the real port is read back here.
        url = "http://localhost:" + server.getAddress().getPort() + "/x";
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void sendRequestRules() {
        RestTemplateUtils utils = new RestTemplateUtils(new OkHttpProperties());
        Object params = Collections.singletonMap("a", 1);

        // A missing header prints as "null" and the empty body leaves the trailing space, so "GET
        // /x?a=1 null null " means no Content-Type and no tenant were sent.
        assertEquals("GET /x?a=1 null null ", utils.sendRequest(HttpMethod.GET, url, params, false, String.class));
        // A query already in the URL is kept, and the params follow it after "&".
        assertEquals("GET /x?q=0&a=1 null null ", utils.sendRequest(HttpMethod.GET, url + "?q=0", params, false, String.class));
        // Characters that would split or end the query, such as & = # { } space and +, are
        // percent-encoded in the value.
        assertEquals("GET /x?a=x%26y%3Dz%23%7Bw%7D%20%2B null null ", utils.sendRequest(HttpMethod.GET, url,
                Collections.singletonMap("a", "x&y=z#{w} +"), false, String.class));
        String json = utils.sendRequest(HttpMethod.POST, url, params, true, String.class);
        assertTrue(json.startsWith("POST /x application/json") && json.endsWith(" {\"a\":1}"), json);
        String form = utils.sendRequest(HttpMethod.POST, url, params, false, String.class);
        assertTrue(form.startsWith("POST /x application/x-www-form-urlencoded") && form.endsWith(" a=1"), form);

        // The PUT call returns null, and the unchanged counter shows that nothing reached the
        // server.
        int sent = received.get();
        assertNull(utils.sendRequest(HttpMethod.PUT, url, params, false, String.class));
        assertEquals(sent, received.get());
    }

    @Test
    void registryFormIsBuiltBySpringAndReadsTheTenantOfEachRequest() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                OkHttpProperties.class, com.quatatec.dynamicdatasource.call.registry.RestTemplateUtils.class)) {
            // The tenant pushed here must show up as the tenantId header; the poll in finally
            // keeps it from leaking to later tests on this thread.
            DynamicDataSourceContextHolder.push("b");
            try {
                assertEquals("GET /x?a=x%26y null b ", context.getBean(com.quatatec.dynamicdatasource.call.registry.RestTemplateUtils.class)
                        .sendRequest(HttpMethod.GET, url, Collections.singletonMap("a", "x&y"), false, String.class));
            } finally {
                DynamicDataSourceContextHolder.poll();
            }
        }
    }
}
