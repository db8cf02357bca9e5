package com.pellavio.app.clubok;

import java.util.HashMap;
import java.util.Map;

/**
 * One record of a server list or a local table: its fields by name.
 */
public class RequestList {
    /**
     * Every value is a string. A field the record lacks gives null.
     */
    public Map<String, String> hasmap = new HashMap<>();
}
