package com.lorvevio.core.request;

/**
 * One rule of a request builder, sent as one request parameter.
 */
public interface GenericQueryRule {

    String getParamName();

    /**
     * The parameter key of the rule in a read (GET) request.
     */
    String getRulesAsRequestParam();

    /**
     * The value as text; QueryRule gives String.valueOf, so null becomes "null".
     */
    String getRuleAsRequestValue();
}
