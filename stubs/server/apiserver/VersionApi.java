/*
 * Part of the API stand-in: the newest app version, which the app's VersionChecker compares with
 * its own. It is read from data/version.json on each request; by default it equals the app's own
 * version, so no update is offered.
 */
package apiserver;

import com.google.gson.JsonObject;

class VersionApi {

    static void register(ApiServer server) {
        server.route("GET", "/api/other/getversion", req -> {
            JsonObject version = Store.data("version.json").getAsJsonObject();
            String path = version.get("filepath").getAsString();
            if (path.startsWith("/")) version.addProperty("filepath", server.url(path));
            return ApiServer.ok(version);
        });
    }
}
