/*
 * Stand-in server (see ApiServer): the shop's catalogue (categories, their filter attributes,
 * goods lists with search, sorting and filters, goods by id or barcode) from the seed data in
 * stubs/server/data/shop-*.json, each signed-in member's cart and favourites, and the goods
 * pictures and pages it hands out, drawn as plain coloured PNGs.
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ShopApi {

    /** A line of a member's cart. */
    public static class CartLine {
        public int cartId, goodsId, nums;
    }

    /** A goods a member keeps in favourites. */
    public static class Favorite {
        public int favoriteId, goodsId;
    }

    /** The shop of one server: catalogue from the seed data, carts and favourites by member id. */
    public static class Shop {
        public final JsonArray categories = (JsonArray) Store.data("shop-categories.json");
        public final JsonObject attrs = (JsonObject) Store.data("shop-attrs.json");
        public final Map<Integer, JsonObject> goods = new LinkedHashMap<>();
        /** category id -> parent category id (0 at the top) */
        final Map<Integer, Integer> parents = new HashMap<>();
        /** attrval_id -> its attribute value, for filtering */
        final Map<Integer, JsonObject> attrValues = new HashMap<>();
        public final Map<Integer, List<CartLine>> carts = new HashMap<>();
        public final Map<Integer, List<Favorite>> favorites = new HashMap<>();
        final AtomicInteger ids = new AtomicInteger(100);

        Shop() {
            for (JsonElement g : Store.data("shop-goods.json").getAsJsonArray())
                goods.put(g.getAsJsonObject().get("goodsId").getAsInt(), g.getAsJsonObject());
            indexCategories(categories, 0);
            for (Map.Entry<String, JsonElement> e : attrs.entrySet())
                for (JsonElement a : e.getValue().getAsJsonArray())
                    for (JsonElement v : a.getAsJsonObject().getAsJsonArray("attrValues"))
                        attrValues.put(v.getAsJsonObject().get("attrval_id").getAsInt(), v.getAsJsonObject());
        }

        private void indexCategories(JsonArray list, int parent) {
            for (JsonElement c : list) {
                JsonObject o = c.getAsJsonObject();
                parents.put(o.get("cateId").getAsInt(), parent);
                if (o.has("children")) indexCategories(o.getAsJsonArray("children"), o.get("cateId").getAsInt());
            }
        }

        /** Whether category id lies in category ancestor (0 holds every category). */
        boolean within(int id, int ancestor) {
            for (Integer c = id; c != null; c = c == 0 ? null : parents.get(c))
                if (c == ancestor) return true;
            return false;
        }

        public synchronized List<CartLine> cart(int memberId) {
            return carts.computeIfAbsent(memberId, k -> new ArrayList<>());
        }

        public synchronized List<Favorite> favorites(int memberId) {
            return favorites.computeIfAbsent(memberId, k -> new ArrayList<>());
        }
    }

    private static final Map<Store, Shop> SHOPS = Collections.synchronizedMap(new WeakHashMap<>());

    /** The shop state of the server that owns this store. */
    public static Shop of(Store store) {
        return SHOPS.computeIfAbsent(store, s -> new Shop());
    }

    static void register(ApiServer server) {
        Shop shop = of(server.store);
        server.route("GET", "/api/product/getcategory", req -> ApiServer.ok(categories(server, client(req, shop).categories)));
        server.route("GET", "/api/product/getcategoryattr", req -> categoryAttrs(client(req, shop), req));
        server.route("GET", "/api/product/getlist", req -> list(server, client(req, shop), req));
        server.route("GET", "/api/product/getitembygoodsid", req -> item(server, client(req, shop), req, "goodsId"));
        server.route("GET", "/api/product/getitembybarcode", req -> item(server, client(req, shop), req, "barcode"));
        server.route("GET", "/api/order/getshoppingcart", req -> cart(server, shop, req));
        server.route("POST", "/api/order/addshoppingcart", req -> addToCart(shop, req));
        server.route("POST", "/api/order/delshoppingcart", req -> deleteFromCart(shop, req));
        server.route("POST", "/api/order/addfavorites", req -> addFavorite(shop, req));
        server.route("GET", "/api/order/getfacorites", req -> favorites(server, shop, req));
        server.route("POST", "/api/order/delfacorites", req -> deleteFavorite(shop, req));
        for (JsonObject g : shop.goods.values()) {
            int id = g.get("goodsId").getAsInt();
            server.route("GET", "/shop/item/" + id, req -> itemPage(g));
            for (int i = 0; i < g.get("pictures").getAsInt() + g.get("details").getAsInt(); i++) {
                boolean detail = i >= g.get("pictures").getAsInt();
                int color = java.awt.Color.HSBtoRGB(((id * 7 + i) % 24) / 24f, detail ? 0.3f : 0.5f, 0.9f);
                server.route("GET", picture(id, i), req -> ApiServer.png(detail ? 750 : 600, detail ? 500 : 600, color));
            }
        }
        for (JsonObject c : allCategories(shop.categories, new ArrayList<>())) {
            int id = c.get("cateId").getAsInt();
            server.route("GET", "/images/shop/cate" + id + ".png",
                    req -> ApiServer.png(120, 120, java.awt.Color.HSBtoRGB((id % 12) / 12f, 0.4f, 0.95f)));
        }
    }

    /** The catalogue answers any token the server issued, a client's or a member's; else 401. */
    static Shop client(ApiServer.Req req, Shop shop) {
        if (!req.store.knownToken(req.token())) throw new ApiServer.Fail(401, ApiServer.fail("Authorization has been denied for this request."));
        return shop;
    }

    static String picture(int goodsId, int index) {
        return "/images/shop/g" + goodsId + "-" + index + ".png";
    }

    static List<JsonObject> allCategories(JsonArray list, List<JsonObject> into) {
        for (JsonElement c : list) {
            into.add(c.getAsJsonObject());
            if (c.getAsJsonObject().has("children")) allCategories(c.getAsJsonObject().getAsJsonArray("children"), into);
        }
        return into;
    }

    /** The category tree with each category's picture address. */
    static JsonArray categories(ApiServer server, JsonArray list) {
        JsonArray out = new JsonArray();
        for (JsonElement c : list) {
            JsonObject o = c.getAsJsonObject().deepCopy();
            o.addProperty("cateImage", server.url("/images/shop/cate" + o.get("cateId").getAsInt() + ".png"));
            o.add("children", o.has("children") ? categories(server, o.getAsJsonArray("children")) : new JsonArray());
            out.add(o);
        }
        return out;
    }

    /** The filter attributes of a category: its own, else those of its nearest ancestor. */
    static Object categoryAttrs(Shop shop, ApiServer.Req req) {
        int id = ApiServer.intParam(req, "cateId", -1);
        if (id < 0) return ApiServer.fail("缺少分类");
        for (Integer c = id; c != null && c != 0; c = shop.parents.get(c))
            if (shop.attrs.has(String.valueOf(c))) return ApiServer.ok(shop.attrs.get(String.valueOf(c)));
        return ApiServer.ok(new JsonArray());
    }

    static Object list(ApiServer server, Shop shop, ApiServer.Req req) {
        int category = ApiServer.intParam(req, "categoryId", 0);
        String search = req.param("searchContent");
        Double min = doubleParam(req, "PriceMin"), max = doubleParam(req, "PriceMax");
        Map<Integer, Set<Integer>> wanted = new HashMap<>();
        List<double[]> ranges = new ArrayList<>();
        String attrs = req.param("attrs");
        if (attrs != null && !attrs.isEmpty()) {
            for (String part : attrs.split(",")) {
                String[] p = part.split("-");
                if (p.length == 2) wanted.computeIfAbsent(Integer.parseInt(p[0]), k -> new HashSet<>()).add(Integer.parseInt(p[1]));
                else if (p.length == 4) ranges.add(new double[]{Double.parseDouble(p[0]), Double.parseDouble(p[2]), Double.parseDouble(p[3])});
                else return ApiServer.fail("属性参数格式错误");
            }
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject g : shop.goods.values()) {
            double price = g.get("salePrice").getAsDouble();
            if (!shop.within(g.get("cateId").getAsInt(), category)) continue;
            if (search != null && !search.isEmpty() && !g.get("goodsName").getAsString().contains(search)
                    && !g.get("goodsSn").getAsString().equalsIgnoreCase(search)) continue;
            if (min != null && price < min || max != null && price > max) continue;
            if (matches(shop, g, wanted, ranges)) found.add(g);
        }
        String field = req.param("sortField");
        if ("saleprice".equalsIgnoreCase(field) || "last_modify".equalsIgnoreCase(field)) {
            Comparator<JsonObject> order = "saleprice".equalsIgnoreCase(field)
                    ? Comparator.comparingDouble((JsonObject g) -> g.get("salePrice").getAsDouble())
                    : Comparator.comparing((JsonObject g) -> g.get("lastModify").getAsString());
            found.sort("desc".equalsIgnoreCase(req.param("orderMethod")) ? order.reversed() : order);
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject g : found) rows.add(goods(server, g, false));
        return ApiServer.ok(ApiServer.page(req, rows, 20));
    }

    /** Within one attribute any chosen value does; every attribute chosen must match. */
    static boolean matches(Shop shop, JsonObject g, Map<Integer, Set<Integer>> wanted, List<double[]> ranges) {
        Set<Integer> has = new HashSet<>();
        for (JsonElement v : g.getAsJsonArray("attrVals")) has.add(v.getAsInt());
        for (Set<Integer> values : wanted.values())
            if (Collections.disjoint(values, has)) return false;
        for (double[] r : ranges) {
            boolean in = false;
            for (int v : has) {
                JsonObject value = shop.attrValues.get(v);
                if (value == null || value.get("attr_id").getAsInt() != (int) r[0]) continue;
                try {
                    double x = Double.parseDouble(value.get("attr_value").getAsString());
                    in |= (r[1] == 0 || x >= r[1]) && (r[2] == 0 || x <= r[2]);
                } catch (NumberFormatException e) {
                    // not a number: outside any range
                }
            }
            if (!in) return false;
        }
        return true;
    }

    static Object item(ApiServer server, Shop shop, ApiServer.Req req, String by) {
        String key = req.param(by);
        for (JsonObject g : shop.goods.values()) {
            if (key != null && key.equals(g.get(by).getAsString())) return ApiServer.ok(goods(server, g, true));
        }
        return ApiServer.ok(null, "查询不到该商品");
    }

    /** A goods as the app reads it; with detail, its pictures, spec lines and share page too. */
    static JsonObject goods(ApiServer server, JsonObject g, boolean detail) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"goodsId", "goodsName", "goodsSn", "barcode", "storeNum", "showSpec", "salePrice", "mktprice"})
            o.add(k, g.get(k));
        int id = g.get("goodsId").getAsInt();
        o.addProperty("imgDefault", server.url(picture(id, 0)));
        if (!detail) return o;
        JsonArray images = new JsonArray();
        int pictures = g.get("pictures").getAsInt();
        for (int i = 0; i < pictures + g.get("details").getAsInt(); i++) {
            JsonObject img = new JsonObject();
            String url = server.url(picture(id, i));
            img.addProperty("cType", i < pictures ? 0 : 1);
            for (String k : new String[]{"originalPic", "bigPic", "smallPic", "appPic"}) img.addProperty(k, url);
            img.addProperty("appWidth", i < pictures ? 600 : 750);
            img.addProperty("appHeight", i < pictures ? 600 : 500);
            images.add(img);
        }
        o.add("imglist", images);
        o.add("attrs", g.get("attrs"));
        o.addProperty("wapItemUrl", server.url("/shop/item/" + id));
        return o;
    }

    static Object cart(ApiServer server, Shop shop, ApiServer.Req req) {
        Store.Member m = req.member();
        List<JsonObject> rows = new ArrayList<>();
        synchronized (shop) {
            for (CartLine line : shop.cart(m.id)) {
                JsonObject o = goods(server, shop.goods.get(line.goodsId), false);
                o.addProperty("cartId", line.cartId);
                o.addProperty("nums", line.nums);
                // the stock left beyond this line: the cart screen allows nums + storeNum at most
                o.addProperty("storeNum", o.get("storeNum").getAsInt() - line.nums);
                o.addProperty("isOk", 0);
                rows.add(o);
            }
        }
        return ApiServer.ok(ApiServer.page(req, rows, 100));
    }

    /** With a cartId, sets that line's quantity; without, adds the quantity to the goods' line. */
    static Object addToCart(Shop shop, ApiServer.Req req) {
        Store.Member m = req.member();
        JsonObject body = req.json();
        int cartId = body.has("cartId") ? body.get("cartId").getAsInt() : 0;
        int goodsId = body.has("goodsId") ? body.get("goodsId").getAsInt() : 0;
        int nums = body.has("nums") ? body.get("nums").getAsInt() : 0;
        JsonObject g = shop.goods.get(goodsId);
        if (g == null) return ApiServer.fail("商品不存在");
        if (nums <= 0) return ApiServer.fail("购买数量不正确");
        synchronized (shop) {
            List<CartLine> lines = shop.cart(m.id);
            CartLine line = null;
            for (CartLine l : lines)
                if (cartId > 0 ? l.cartId == cartId : l.goodsId == goodsId) line = l;
            if (cartId > 0 && line == null) return ApiServer.fail("购物车中没有该商品");
            int total = cartId > 0 ? nums : nums + (line == null ? 0 : line.nums);
            if (total > g.get("storeNum").getAsInt()) return ApiServer.fail("库存不足");
            if (line == null) {
                line = new CartLine();
                line.cartId = shop.ids.incrementAndGet();
                line.goodsId = goodsId;
                lines.add(line);
            }
            line.nums = total;
            return ApiServer.ok(null, cartId > 0 ? "修改成功" : "已加入购物车");
        }
    }

    static Object deleteFromCart(Shop shop, ApiServer.Req req) {
        Store.Member m = req.member();
        int cartId = ApiServer.intParam(req, "cartId", 0);
        synchronized (shop) {
            if (!shop.cart(m.id).removeIf(l -> l.cartId == cartId)) return ApiServer.fail("购物车中没有该商品");
        }
        return ApiServer.ok(null, "删除成功");
    }

    static Object addFavorite(Shop shop, ApiServer.Req req) {
        Store.Member m = req.member();
        JsonObject body = req.json();
        int goodsId = body.has("goodsId") ? body.get("goodsId").getAsInt() : 0;
        if (!shop.goods.containsKey(goodsId)) return ApiServer.fail("商品不存在");
        synchronized (shop) {
            List<Favorite> list = shop.favorites(m.id);
            for (Favorite f : list)
                if (f.goodsId == goodsId) return ApiServer.fail("已收藏该商品");
            Favorite f = new Favorite();
            f.favoriteId = shop.ids.incrementAndGet();
            f.goodsId = goodsId;
            list.add(f);
        }
        return ApiServer.ok(null, "收藏成功");
    }

    /** The member's favourites, a page of goods with their favoriteId, as the collection screen reads them. */
    static Object favorites(ApiServer server, Shop shop, ApiServer.Req req) {
        Store.Member m = req.member();
        List<JsonObject> rows = new ArrayList<>();
        synchronized (shop) {
            for (Favorite f : shop.favorites(m.id)) {
                JsonObject o = goods(server, shop.goods.get(f.goodsId), false);
                o.addProperty("favoriteId", f.favoriteId);
                rows.add(o);
            }
        }
        return ApiServer.ok(ApiServer.page(req, rows, 15));
    }

    static Object deleteFavorite(Shop shop, ApiServer.Req req) {
        Store.Member m = req.member();
        int favoriteId = ApiServer.intParam(req, "favoriteId", 0);
        synchronized (shop) {
            if (!shop.favorites(m.id).removeIf(f -> f.favoriteId == favoriteId)) return ApiServer.fail("该收藏不存在");
        }
        return ApiServer.ok(null, "已取消收藏");
    }

    /** The page a shared goods link opens. */
    static ApiServer.Reply itemPage(JsonObject g) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + g.get("goodsName").getAsString()
                + "</title></head><body><h1>" + g.get("goodsName").getAsString() + "</h1><p>￥"
                + g.get("salePrice").getAsString() + "</p><p>" + g.get("showSpec").getAsString() + "</p></body></html>";
        return new ApiServer.Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static Double doubleParam(ApiServer.Req req, String name) {
        try {
            return Double.valueOf(req.param(name).trim());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
