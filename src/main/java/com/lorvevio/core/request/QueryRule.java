package com.lorvevio.core.request;

import android.text.TextUtils;

/**
 * A field, an optional operator and a value. As a read parameter it is field[operator], e.g.
 * created_at[gt]; as an update parameter operator[field][], e.g. push_all[occupants_ids][]. Without
 * an operator both are the bare field.
 */
public class QueryRule implements GenericQueryRule {

    private final String paramName;
    private final String operator;
    private final Object value;

    public QueryRule(String paramName, String operator, Object value) {
        this.paramName = paramName;
        this.operator = operator;
        this.value = value;
    }

    @Override
    public String getParamName() {
        return paramName;
    }

    @Override
    public String getRulesAsRequestParam() {
        // A null or empty operator gives the bare field, e.g. created_at; otherwise it gives
        // created_at[gt].
        return TextUtils.isEmpty(operator) ? paramName : paramName + "[" + operator + "]";
    }

    public String getRulesAsRequestParamUpdateQuery() {
        // Here the operator wraps the field instead of following it, e.g.
        // push_all[occupants_ids][].
        return TextUtils.isEmpty(operator) ? paramName : operator + "[" + paramName + "][]";
    }

    @Override
    public String getRuleAsRequestValue() {
        // A null value becomes the text "null".
        return String.valueOf(value);
    }
}
