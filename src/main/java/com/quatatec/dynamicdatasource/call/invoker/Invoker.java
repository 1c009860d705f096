/*
 * Strategy for one kind of route. supports tells whether it handles a route type string, and
 * invoke performs the call and returns the typed response.
 */
package com.quatatec.dynamicdatasource.call.invoker;

import com.quatatec.dynamicdatasource.call.registry.RouteRepository;

import org.springframework.http.HttpMethod;

public interface Invoker {
    boolean supports(String type);

    <T> T invoke(RouteRepository.Route rout, HttpMethod method, boolean isJsonBody, String api, Object request, Class<T> responseType);
}
