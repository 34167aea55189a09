/*
 * Checks how BindParameter records bound values. put writes into a map passed as an Object, and
 * set keeps one map in a statement's public field, creating it on the first bind. The statement is
 * a generated PreparedStatement subclass that carries that field, read back by reflection.
 */
package com.draredor.javaagent.instrumentation.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;

import org.junit.jupiter.api.Test;

class BindParameterTest {

    @Test
    void indexAndNameShareAKeyAndTheLaterBindWins() {
        Map<String, Object> map = new HashMap<>();
        // Index 3 and name "3" both land under the string key "3", so the second put replaces the
        // first and one entry is left.
        BindParameter.put(3, "first", (Object) map);
        BindParameter.put("3", "second", (Object) map);
        assertEquals(Collections.singletonMap("3", "second"), map);
    }

    @Test
    void onlyAHashMapIsWritten() {
        Map<String, Object> map = new TreeMap<>();
        BindParameter.put(1, "value", (Object) map);
        BindParameter.put("name", "value", (Object) map);
        assertTrue(map.isEmpty());

        // Null targets have no assertion: the test passes only if put returns without throwing.
        BindParameter.put(1, "value", (Object) null);
        BindParameter.put("name", "value", (Object) null);
    }

    @Test
    void anIndexThatIsNeitherIntegerNorStringRecordsNothing() throws Exception {
        PreparedStatement statement = statement();
        // A Long index is neither Integer nor String, so the field stays null and no map is
        // created.
        BindParameter.set((Object) 1L, "value", statement);
        assertNull(field(statement));
    }

    @Test
    void theFirstSetStoresAMapThatLaterSetsAddTo() throws Exception {
        PreparedStatement statement = statement();
        BindParameter.set(1, "by index", statement);
        Object map = field(statement);
        assertTrue(map instanceof HashMap);

        BindParameter.set((Object) "name", "by name", statement);
        // The second set adds to the map the first one stored rather than replacing it.
        assertSame(map, field(statement));
        assertEquals("by index", ((Map<?, ?>) map).get("1"));
        assertEquals("by name", ((Map<?, ?>) map).get("name"));
    }

    /** A statement class with the field that the add-field module gives drivers' classes. */
    private static PreparedStatement statement() throws Exception {
        return new ByteBuddy()
                .subclass(PreparedStatement.class)
                .defineField(BindParameter.PARAMETER_FIELD, Object.class, Visibility.PUBLIC)
                .make()
                .load(BindParameterTest.class.getClassLoader())
                .getLoaded()
                .getDeclaredConstructor()
                .newInstance();
    }

    private static Object field(PreparedStatement statement) throws Exception {
        return statement.getClass().getField(BindParameter.PARAMETER_FIELD).get(statement);
    }
}
