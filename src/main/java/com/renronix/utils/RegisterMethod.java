package com.renronix.utils;

/**
 * How a user signed up. name is the value stored in settings and sent by the server as
 * "registered_by"; paramName is the query fragment, with its leading "&" and trailing "=", that
 * looks a user up by that method's id.
 */
public enum RegisterMethod {
    FACEBOOK("facebook", "&facebook_id=");

    public final String name;
    public final String paramName;

    RegisterMethod(String name, String paramName) {
        this.name = name;
        this.paramName = paramName;
    }

    /**
     * Returns null for an unknown or null name.
     */
    public static RegisterMethod getByName(String name) {
        for (RegisterMethod method : values()) {
            if (method.name.equals(name)) {
                return method;
            }
        }
        return null;
    }
}
