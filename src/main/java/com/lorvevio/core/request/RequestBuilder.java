package com.lorvevio.core.request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Collects rules that a query adds to its request parameters (JsonQuery.setRequestBuilder).
 */
public class RequestBuilder {

    /**
     * Kept in insertion order. Duplicates stay in this list and only collapse once they are
     * written into a map.
     */
    protected final List<GenericQueryRule> rules = new ArrayList<>();

    protected void addRule(String field, Object value) {
        rules.add(new QueryRule(field, null, value));
    }

    protected void addRule(String field, String operator, Object value) {
        rules.add(new QueryRule(field, operator, value));
    }

    /**
     * Puts every rule into the parameters; a later rule with the same key replaces an earlier one.
     */
    public void fillParametersMap(Map<String, Object> parameters) {
        for (GenericQueryRule rule : rules) {
            parameters.put(rule.getRulesAsRequestParam(), rule.getRuleAsRequestValue());
        }
    }

    /**
     * Returns the list itself, not a copy, so changes made through it change the builder.
     */
    public Collection<GenericQueryRule> getRules() {
        return rules;
    }
}
