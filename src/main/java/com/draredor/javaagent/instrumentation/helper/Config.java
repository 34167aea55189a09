/*
 * Holds agent settings in a static map that init replaces by reference. Each getter reads one key
 * and falls back to 360 or to an empty string when the value is missing or of another type.
 */
package com.draredor.javaagent.instrumentation.helper;

import java.util.HashMap;
import java.util.Map;

public class Config {

    private static Map<String, Object> config = new HashMap<>();

    private Config() {}

    public static void init(Map<String, Object> config) {
        Config.config = config;
    }

    public static int getExpireDateForWmonidCookie() {
        Object obj = Config.config.get("expire_date_for_wmonid_cookie");
        return obj instanceof Integer ? (int) obj : 360;
    }

    public static String appendAttributeForWmonidCookie() {
        Object obj = Config.config.get("append_attribute_for_wmonid_cookie");
        return obj instanceof String ? (String) obj : "";
    }
}
