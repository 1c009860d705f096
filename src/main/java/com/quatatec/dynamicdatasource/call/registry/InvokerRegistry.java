/*
 * Sends a call for an already resolved route through the first injected Invoker whose supports
 * method accepts the route's call type, passing method, body mode, API path, request and response
 * type on unchanged.
 */
package com.quatatec.dynamicdatasource.call.registry;

import com.quatatec.dynamicdatasource.call.invoker.Invoker;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;

@Configuration
public class InvokerRegistry {

    private final List<Invoker> invokers;

    @Autowired
    public InvokerRegistry(List<Invoker> invokerList) {
        this.invokers = invokerList;
    }

    public <T> T invoke(RouteRepository.Route route, HttpMethod method, boolean isJsonBody, String api, Object request, Class<T> responseType) {
        if (null == route) {
            throw new RuntimeException("No route found");
        }
        // The order of the injected list decides which invoker wins when several support one call
        // type. A null route, or no matching invoker, ends in a RuntimeException.
        return invokers.stream()
                .filter(invoker -> invoker.supports(route.getCallType()))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("No invoker found"))
                .invoke(route, method, isJsonBody, api, request, responseType);
    }
}
