/*
 * Part of the API stand-in: the newest app version, which the app's VersionChecker compares with
 * its own, and the update files it names. The version is seeded from data/version.json into the
 * store (by default it equals the app's own version, so no update is offered); the files are those
 * under data/download, served by their path.
 */
package apiserver;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

class VersionApi {

    static void register(ApiServer server) {
        server.store.version = Store.data("version.json").getAsJsonObject();
        server.route("GET", "/api/other/getversion", req -> {
            JsonObject version = req.store.version.deepCopy();
            String path = version.get("filepath").getAsString();
            if (path.startsWith("/")) version.addProperty("filepath", server.url(path));
            return ApiServer.ok(version);
        });
        server.route("GET", "/download/chotel.apk", req -> {
            Path p = Paths.get("stubs/server/data", req.path);
            if (Files.exists(p)) return new ApiServer.Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(p));
            try (InputStream in = VersionApi.class.getResourceAsStream("/data" + req.path)) {
                if (in == null) throw new ApiServer.Fail(404, ApiServer.fail("没有找到 " + req.path));
                return new ApiServer.Reply(200, "application/vnd.android.package-archive", ApiServer.readAll(in));
            }
        });
    }
}
