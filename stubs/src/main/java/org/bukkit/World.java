// Stand-in for the Paper API's World: only what IxvaTo calls. Not the real server API.
package org.bukkit;

public interface World {
    String getName();

    Environment getEnvironment();

    enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }
}
