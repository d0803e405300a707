/*
 * Stand-in server state (see ApiServer): members, tokens and SMS codes in memory, seeded data
 * read from the JSON files in stubs/server/data.
 */
package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Store {

    public static class Member {
        public int id;
        public String mobile, password, nickName = "", birthday = "", sex = "", avatar = "", payPassword;
        public double money;
    }

    public String baseUrl = "";
    public final Map<String, Member> members = new ConcurrentHashMap<>();
    /** access token -> mobile of the member, or "" for a client (not signed-in) token */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** refresh token -> mobile, or "" */
    public final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** mobile + "#" + sms type -> the last code sent */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    public final AtomicInteger ids = new AtomicInteger(1000);
    /** the newest app version that the server offers (VersionApi) */
    public JsonObject version;

    public Member addMember(String mobile, String md5Password) {
        Member m = new Member();
        m.id = ids.incrementAndGet();
        m.mobile = mobile;
        m.password = md5Password;
        m.nickName = mobile;
        members.put(mobile, m);
        return m;
    }

    public Member memberByToken(String token) {
        String mobile = token == null ? null : tokens.get(token);
        return mobile == null || mobile.isEmpty() ? null : members.get(mobile);
    }

    public boolean knownToken(String token) {
        return token != null && tokens.containsKey(token);
    }

    /** Issues an access and refresh token pair for a member's mobile, or "" for a client. */
    public String[] issueTokens(String mobile) {
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        tokens.put(access, mobile);
        refreshTokens.put(refresh, mobile);
        return new String[]{access, refresh};
    }

    /** A data file from stubs/server/data, parsed; null when there is none. */
    public static JsonElement data(String name) {
        Path p = Paths.get("stubs/server/data", name);
        try (Reader r = Files.exists(p) ? Files.newBufferedReader(p, StandardCharsets.UTF_8)
                : new InputStreamReader(Store.class.getResourceAsStream("/data/" + name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        } catch (IOException | NullPointerException e) {
            return null;
        }
    }
}
