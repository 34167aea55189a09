/*
 * Checks that Config reads its two cookie settings from the map given to init. It falls back to
 * 360 and an empty string when a key is missing or holds another type.
 */
package com.draredor.javaagent.instrumentation.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigTest {

    @Test
    void onlyValuesOfTheRightTypeAreTaken() {
        Map<String, Object> config = new HashMap<>();
        Config.init(config);
        assertEquals(360, Config.getExpireDateForWmonidCookie());
        assertEquals("", Config.appendAttributeForWmonidCookie());

        // Entries put after init are seen, so Config does not take a copy of the map at init.
        config.put("expire_date_for_wmonid_cookie", 30);
        config.put("append_attribute_for_wmonid_cookie", "; Secure");
        assertEquals(30, Config.getExpireDateForWmonidCookie());
        assertEquals("; Secure", Config.appendAttributeForWmonidCookie());

        config.put("expire_date_for_wmonid_cookie", 30L);
        config.put("append_attribute_for_wmonid_cookie", 1);
        assertEquals(360, Config.getExpireDateForWmonidCookie());
        assertEquals("", Config.appendAttributeForWmonidCookie());

        config.put("expire_date_for_wmonid_cookie", "30");
        assertEquals(360, Config.getExpireDateForWmonidCookie());
    }
}
