// Stand-in for the platform server (openapi on the hosts below: game-conf, oauth, login page, oauth-callback,
// oauth-getInfoByRefresh, oauth-out, oauth-migrate, pay.html, complaints, bind phone, change password, collect).
// Its routes belong to the operate package's work: add them in handle(), their state in reset()/state(), and
// their test commands in admin(). Until then every platform URL answers 404.
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class PlatformServer {
    static final Set<String> HOSTS = Set.of("m.sdkapi.example", "m.api.example", "api.example", "m.gameapi.example",
            "m.gamesdk.example", "ptlogin.example");

    static void reset() {
    }

    static Map<String, Object> state() {
        return new LinkedHashMap<>();
    }

    /** Test commands under /__stub/<cmd>; false when cmd is not the platform's. */
    static boolean admin(String cmd, StubServer.Req r) throws Exception {
        return false;
    }

    /** Answers r (r.host, r.path, r.params; r.json/r.html/r.send) and returns true, or false for 404. */
    static boolean handle(StubServer.Req r) throws Exception {
        return false;
    }
}
