package com.lorvevio.core.request;

/**
 * Rules of an update: operators such as push_all or pull_all applied to a field. The update query
 * reads getRules() and sends each as QueryRule.getRulesAsRequestParamUpdateQuery().
 */
public class RequestUpdateBuilder extends RequestBuilder {
}
