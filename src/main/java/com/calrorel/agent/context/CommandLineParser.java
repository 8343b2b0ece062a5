/*
 * Turns an argument array into a map from option name to value, rejecting any name outside a fixed
 * allowed set. The constructor does all the parsing in one pass, so the map is complete once
 * construction returns. getArguments then hands out that same map.
 */
package com.calrorel.agent.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class CommandLineParser {

    /**
     * Keys are option names without their leading dashes; a value is null when the option had
     * none.
     */
    private HashMap<String, String> arguments;

    /**
     * Names are matched exactly, so a key such as "host" is accepted but "Host" is not.
     */
    List<String> validParams = new ArrayList<String>(){{

        add("name");
        add("host");
        add("u");
        add("p");
        add("log");
        add("loglevel");
        add("agent.lock.port");
        add("agent.version");
        add("polling.frequency");

    }};



    /**
     * Each token is handled in one of three ways. A bare word becomes a key with a null value. A
     * "key=value" token splits at the first '='. Otherwise the next token becomes the value unless
     * it starts with '-'. For example, --host h1 -u=x log yields host=h1, u=x and log=null.
     */
    CommandLineParser(String[] args) {
        this.arguments = new HashMap<>();
        String key;
        for (int i = 0; i < args.length; i++) {
            if(args[i].startsWith("--")){
                key = args[i].substring(2);
            }else if(args[i].startsWith("-")){
                key = args[i].substring(1);
            } else {
                putToArguments(args[i], null);
                continue;
            }

            int index = key.indexOf('=');
            if (index == -1) {
                if (i+1 < args.length) {
                    if (args[i + 1].charAt(0) != '-') {
                        putToArguments(key, args[i + 1]);
                        // Skips the consumed value token so it is not parsed again as a key.
                        i++;
                    }else{
                       putToArguments(key, null);
                    }
                } else {
                    putToArguments(key, null);
                }

            } else {
                String value = key.substring(index + 1);
                key = key.substring(0, index);
                putToArguments(key, value);
            }

        }
    }

    /**
     * An unknown name aborts parsing with the name as the message; a repeated name keeps its last
     * value.
     */
    private void putToArguments(String key, String arg) {
        if(!validParams.contains(key)){
            throw new IllegalArgumentException(key);
        }
        arguments.put(key, arg);
    }



    public HashMap<String, String> getArguments() {
        return arguments;
    }

}
