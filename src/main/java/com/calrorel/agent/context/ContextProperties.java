/*
 * Builds the agent's string settings map. Built-in defaults (home directory, log path and level,
 * version, lock port, polling frequency) are loaded first, then the supplied arguments, either
 * parsed from a command-line array or passed as a map, overwrite any matching keys. Every value is
 * passed through Strings.trim as it is copied.
 */
package com.calrorel.agent.context;

import com.calrorel.commons.helper.Helper;
import com.calrorel.commons.helper.Strings;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ContextProperties {
    public static final String AGENT_ONLINE_KEY = "agent_is_active";

    private Map<String, String> properties;

    public ContextProperties(String[] args) {
        this.properties = fillProperties(new CommandLineParser(args).getArguments());
    }

    public ContextProperties(Map<String, String> arguments) {
        this.properties = fillProperties(arguments);
    }

    /**
     * Returns null for a key that was neither defaulted nor supplied.
     */
    public String get(String property){
        if(!properties.containsKey(property)){
            return null;
        }

        return String.valueOf(properties.get(property));
    }


    /**
     * Defaults go in before the arguments so a caller can override them, e.g. an argument
     * loglevel=debug replaces the default "info".
     */
    private Map<String,String> fillProperties(Map<String,String> arguments){
        Map<String,String> properties = new HashMap<>();
        putAll(properties,getDefaults());
        putAll(properties,arguments);
        return properties;
    }

    private void putAll(Map<String,String> properties, Map<String,String> arguments){
        Set<String> keys = arguments.keySet();
        for(String key:keys){
            properties.put(key, Strings.trim(arguments.get(key)));
        }
    }

    private Map<String, String> getDefaults() {
        Map<String, String> defaults = new HashMap<>();
        // Paths for "home" and "log" both sit under a .calrorel folder in this user home.
        String userHome = Helper.getUserHome(Helper.getUserDir());
        defaults.put("home", Helper.joinPath(userHome, ".calrorel"));
        defaults.put("loglevel","info");
        defaults.put("log", Helper.joinPath(userHome, ".calrorel", "log", "agent.log"));
        defaults.put("agent.version","1.1.43");
        defaults.put("agent.lock.port","53945");
        defaults.put("polling.frequency","2");
        return defaults;
    }
}
