/*
 * Entry point for calling another module's API. It resolves the module's current route from
 * RouteContext and hands it, with method, body mode, API path, request and response type, to
 * InvokerRegistry.invoke, returning that result unchanged.
 */
package com.quatatec.dynamicdatasource.call;

import com.quatatec.dynamicdatasource.call.registry.InvokerRegistry;
import com.quatatec.dynamicdatasource.call.registry.RouteRepository;
import com.quatatec.dynamicdatasource.call.rout.RouteContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.lang.Nullable;

@Configuration
public class ServiceCaller {


    @Autowired
    RouteContext routeContext;

    @Autowired
    InvokerRegistry invokerRegistry;

    public <T> T call(
            @Nullable String module,
            @Nullable String api,
            @Nullable HttpMethod method,
            @Nullable boolean isJsonBody,
            Object request,
            Class<T> responseType) {

        // Looked up on every call rather than cached in this bean.
        RouteRepository.Route currentRoute = routeContext.getCurrentRoute(module);

        return invokerRegistry.invoke(currentRoute, method, isJsonBody, api, request, responseType);
    }
}
