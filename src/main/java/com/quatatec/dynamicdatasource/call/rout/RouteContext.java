/*
 * Resolves the route for a module under the tenant key at the top of this thread's dynamic data
 * source context. RouteRepository looks up "default" when that key is null or empty.
 */
package com.quatatec.dynamicdatasource.call.rout;

import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;
import com.quatatec.dynamicdatasource.call.registry.RouteRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RouteContext {

    @Autowired
    RouteRepository routeRepository;

    public RouteRepository.Route getCurrentRoute(String module) {
        return routeRepository.getRoute(DynamicDataSourceContextHolder.peek(), module);
    }
}
