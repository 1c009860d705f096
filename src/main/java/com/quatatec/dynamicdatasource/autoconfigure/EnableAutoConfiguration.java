/*
 * One import registers the library's beans. These are the datasource config, the tenant
 * interceptor, the async propagator and executor with their properties, the service caller with
 * its invoker registry, route context and route repository, the three invokers, and the
 * OkHttp-backed REST helper with its properties.
 */
package com.quatatec.dynamicdatasource.autoconfigure;

import com.quatatec.dynamicdatasource.async.DefaultTenantPropagator;
import com.quatatec.dynamicdatasource.async.TenantAsyncAutoConfiguration;
import com.quatatec.dynamicdatasource.async.TenantAsyncProperties;
import com.quatatec.dynamicdatasource.call.ServiceCaller;
import com.quatatec.dynamicdatasource.call.http.OkHttpProperties;
import com.quatatec.dynamicdatasource.call.http.RestTemplateUtils;
import com.quatatec.dynamicdatasource.call.invoker.impl.DiscoveryInvoker;
import com.quatatec.dynamicdatasource.call.invoker.impl.HttpInvoker;
import com.quatatec.dynamicdatasource.call.invoker.impl.LocalInvoker;
import com.quatatec.dynamicdatasource.call.registry.InvokerRegistry;
import com.quatatec.dynamicdatasource.call.registry.RouteRepository;
import com.quatatec.dynamicdatasource.call.rout.RouteContext;
import com.quatatec.dynamicdatasource.config.DynamicDataSourceConfig;
import com.quatatec.dynamicdatasource.interceptor.TenantInterceptor;

import org.springframework.context.annotation.Import;

/**
 * DiscoveryInvoker autowires a LoadBalancerClient as required, so a load balancer bean must exist
 * in the context for this import to start.
 */
@Import({DynamicDataSourceConfig.class,
        TenantInterceptor.class,
        DefaultTenantPropagator.class,
        TenantAsyncAutoConfiguration.class,
        TenantAsyncProperties.class,
        ServiceCaller.class,
        InvokerRegistry.class,
        RouteContext.class,
        RouteRepository.class,
        DiscoveryInvoker.class,
        LocalInvoker.class,
        HttpInvoker.class,
        RestTemplateUtils.class,
        OkHttpProperties.class})
public class EnableAutoConfiguration {

}
