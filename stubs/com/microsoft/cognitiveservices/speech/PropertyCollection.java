// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): named string properties; a missing one reads as "".
package com.microsoft.cognitiveservices.speech;

import java.util.concurrent.ConcurrentHashMap;

public final class PropertyCollection {
    private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();

    public String getProperty(PropertyId id) {
        return values.getOrDefault(id.name(), "");
    }

    /** Stand-in plumbing: sets a property by name. */
    public void setProperty(String name, String value) {
        values.put(name, value);
    }
}
