/*
 * Records JDBC bind values in a map held in a public field, named by PARAMETER_FIELD, on the
 * statement object. Index-based values are keyed by the index as a decimal string and named values
 * by the name. The set overloads fetch or create that map through Utils.getFieldValue and pass it
 * to the put overloads, which write only when the map is a HashMap. A repeated index or name
 * replaces the earlier value.
 */
package com.draredor.javaagent.instrumentation.helper;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

public class BindParameter {

    public static final String PARAMETER_FIELD = "_j5_otel_param_";

    private BindParameter() {}

    public static void set(int parameterIndex, Object bindValue, PreparedStatement preparedStatement) {
        // The new HashMap is stored only when the field exists and is still null; after that,
        // every call gets back the same stored map.
        Object map = Utils.getFieldValue(preparedStatement, PARAMETER_FIELD, new HashMap<>());
        put(parameterIndex, bindValue, map);
    }

    public static void set(String parameterName, Object bindValue, PreparedStatement preparedStatement) {
        Object map = Utils.getFieldValue(preparedStatement, PARAMETER_FIELD, new HashMap<>());
        put(parameterName, bindValue, map);
    }

    public static void set(Object index, Object bindValue, PreparedStatement preparedStatement) {
        // A boxed Integer goes to the index form and a String to the name form; an index of any
        // other type is ignored.
        if (index instanceof Integer) {
            set((int) index, bindValue, preparedStatement);
        }

        if (index instanceof String) {
            set((String) index, bindValue, preparedStatement);
        }
    }

    @SuppressWarnings("unchecked")
    public static void put(int index, Object bindValue, Object bindValueMap) {
        if (bindValueMap instanceof HashMap) {
            BindParameter.put(index, bindValue, (Map<String, Object>) bindValueMap);
        }
    }

    @SuppressWarnings("unchecked")
    public static void put(String name, Object bindValue, Object bindValueMap) {
        if (bindValueMap instanceof HashMap) {
            BindParameter.put(name, bindValue, (Map<String, Object>) bindValueMap);
        }
    }

    public static void put(int index, Object bindValue, Map<String, Object> bindValueMap) {
        // Index 3 is stored under the key "3", so it can never clash with a named parameter unless
        // that name is itself all digits.
        bindValueMap.put(String.valueOf(index), bindValue);
    }

    public static void put(String name, Object bindValue, Map<String, Object> bindValueMap) {
        bindValueMap.put(name, bindValue);
    }
}
