/*
 * Checks that ContextProperties reads command-line options over its built-in defaults and throws
 * on an option it does not accept.
 */
package com.calrorel.agent.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;

class ContextPropertiesTest {

    @Test
    void readsTheThreeOptionFormsOverTheDefaults() {
        // Covers the double-dash pair, the single-dash pair and the key=value form in one argument
        // array.
        ContextProperties properties = new ContextProperties(new String[]{"--name", "a1", "-host", "http://h", "--polling.frequency=5"});

        assertEquals("a1", properties.get("name"));
        assertEquals("http://h", properties.get("host"));
        assertEquals("5", properties.get("polling.frequency"));
        // Keys never passed on the command line still resolve to their default values.
        assertEquals("53945", properties.get("agent.lock.port"));
        assertEquals("1.1.43", properties.get("agent.version"));
        // The expected home is built from the user.home system property and the platform
        // separator, so the check holds on any machine.
        String calrorel = System.getProperty("user.home") + File.separator + ".calrorel";
        assertEquals(calrorel, properties.get("home"));
        assertEquals(calrorel + File.separator + "log" + File.separator + "agent.log", properties.get("log"));
    }

    @Test
    void refusesAnUnknownOption() {
        assertThrows(IllegalArgumentException.class, () -> new ContextProperties(new String[]{"--home", "/tmp"}));
    }
}
