/*
 * Handles "DISCOVERY" routes. It asks Spring Cloud's load balancer for an instance of the route's
 * service. It builds the URL from that instance's URI, the optional context path and the API path,
 * then sends it through RestTemplateUtils.
 */
package com.quatatec.dynamicdatasource.call.invoker.impl;

import com.quatatec.dynamicdatasource.call.http.RestTemplateUtils;
import com.quatatec.dynamicdatasource.call.invoker.Invoker;
import com.quatatec.dynamicdatasource.call.registry.RouteRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

@Component
public class DiscoveryInvoker implements Invoker {

    @Autowired
    LoadBalancerClient loadBalancer;

    @Autowired
    RestTemplateUtils  restTemplateUtils;

    @Override
    public boolean supports(String type) {
        return "DISCOVERY".equals(type);
    }

    @Override
    public <T> T invoke(RouteRepository.Route rout, HttpMethod method, boolean isJsonBody, String api, Object request, Class<T> responseType) {
        // 微服务入口模块启用Spring-cloud注册中心
        ServiceInstance instance = loadBalancer.choose(rout.getServiceName());
        // With no instance available the call fails here and nothing is sent.
        if (instance == null) {
            throw new RuntimeException("No instance found for " + rout.getServiceName());
        }
        String url = instance.getUri() + (rout.getServiceContextPath() != null ? rout.getServiceContextPath() : "") + api;
        return restTemplateUtils.sendRequest(method, url, request, isJsonBody, responseType);
    }
}
