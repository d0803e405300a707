/*
 * Drives the shop's screens under Robolectric: the category tab, the goods list with its search,
 * sort and filter, the goods details page, the picture viewer and the cart. ServerRule supplies
 * the context, sign-in and the store that the screens talk to, and AppDriver opens activities and
 * writes screenshots. Each test first takes a client token or signs a member in. It then acts
 * through clicks on real views and checks both the text on screen and the cart and favourites held
 * in the store, read through shop(). The helpers lay lists out at a fixed size so their rows exist
 * to click, reach popups held in private fields by reflection, and seed the cart straight into the
 * store before the cart screen opens.
 */
package com.ralmerex.chotel.product;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralmerex.chotel.AppDriver;
import com.ralmerex.chotel.LoginActivity;
import com.ralmerex.chotel.MainActivity;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.ServerRule;
import com.ralmerex.chotel.fragment.CategoryFragment;
import com.ralmerex.chotel.fragment.ShopCartFragment;
import com.ralmerex.chotel.model.Category;
import com.ralmerex.chotel.model.Goods;
import com.zxing.MipcaActivityCapture;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import apiserver.ShopApi;
import apiserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shop's jobs, each run through its screens against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopJobsTest {
    /**
     * Each test gets this rule's context, token, sign-in and store; shop() wraps whatever store it
     * holds at the time of the call.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Supplies the running method's name, which driver() uses so that each test's screenshots go
     * to their own folder.
     */
    @Rule
    public TestName test = new TestName();

    private AppDriver app;

    @Before
    public void driver() {
        // For example, the barcode test writes under
        // target/screens/shop/scannedBarcodeOpensItsGoods.
        app = new AppDriver(new File("target/screens/shop/" + test.getMethodName()));
    }

    @Test
    public void categoryTabOpensTheGoodsOfAChildCategory() throws Exception {
        server.clientToken();
        MainActivity main = (MainActivity) app.open(new Intent(server.context(), MainActivity.class));
        main.findViewById(R.id.btnCommodity).performClick();
        app.settle();
        // The fragment is looked up by its class name as a tag, so this only works while
        // MainActivity adds it under that tag; a null here means the tab was never shown.
        CategoryFragment fragment = (CategoryFragment) main.getSupportFragmentManager().findFragmentByTag(CategoryFragment.class.getName());
        View tab = fragment.getView();
        ListView parents = tab.findViewById(R.id.parentList);
        // a refresh that finds the catalogue empty keeps the categories shown
        com.google.gson.JsonArray catalogue = shop().categories.deepCopy();
        while (shop().categories.size() > 0) shop().categories.remove(0);
        // The refresh runs against an empty catalogue, and the catalogue is restored before any
        // click. The parent clicked next can therefore only come from the rows kept after the
        // first load.
        fragment.onRefresh();
        app.settle();
        shop().categories.addAll(catalogue);
        // Position 1 is the second parent; its id 2 comes back as cate_id in the channel intent
        // below.
        click(parents, 1);
        assertEquals("进入特产美食频道  >", text(tab, R.id.tvCate));
        tab.findViewById(R.id.tvCate).performClick();
        // The shadow only records the started intent and removes it from its queue, so the test
        // carries on inside main.
        Intent channel = shadowOf(main).getNextStartedActivity();
        assertEquals(2, channel.getIntExtra("cate_id", 0));
        assertEquals(-1, channel.getIntExtra("position", 0));
        assertEquals(2, channel.getParcelableArrayListExtra("children").size());
        // The first child row opens the goods list; runUntil waits up to 5000 ms for that activity
        // to appear.
        click(tab.<AbsListView>findViewById(R.id.childrenList), 0);
        app.screenshot(main);
        GoodsList2Activity list = app.runUntil(GoodsList2Activity.class, 5000);
        assertEquals("茶叶", text(list, R.id.tvCate));
        assertEquals(names("武夷山大红袍", "普洱熟茶饼"), names(list));

        // the category popup holds 全部分类 and the siblings
        pick(list, R.id.llCate, "categoryPopup", 2);
        // Row 0 of the popup is the all-categories entry, so position 2 picked the second sibling.
        assertEquals("零食", text(list, R.id.tvCate));
        assertEquals(names("手工牛轧糖"), names(list));
    }

    @Test
    public void goodsListSearchesSortsAndFilters() throws Exception {
        server.clientToken();
        GoodsList2Activity list = openList(1);
        // Category 1 lists six goods before any search narrows them.
        assertEquals(6, names(list).size());

        list.findViewById(R.id.llSearch).performClick();
        // The search screen is started for a result. The test opens that intent itself and then
        // passes the search's result code and intent back through receiveResult, doing the round
        // trip the framework would do.
        ShadowActivity.IntentForResult ask = shadowOf(list).getNextStartedActivityForResult();
        SearchActivity search = (SearchActivity) app.open(ask.intent);
        ((EditText) search.findViewById(R.id.etSearch)).setText("巾");
        search.findViewById(R.id.btnSearch).performClick();
        // The search button finishes the search screen, so its result is ready as soon as the
        // click returns.
        assertTrue(search.isFinishing());
        shadowOf(list).receiveResult(ask.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        app.settle();
        assertEquals("巾", text(list, R.id.tvSearch));
        assertEquals(names("五星酒店纯棉毛巾三条装", "竹纤维浴巾"), names(list));

        // Sort option 1 orders by price from high to low, which swaps the two matches.
        pick(list, R.id.llOrderby, "orderPopup", 1);
        assertEquals("价格从高到低", text(list, R.id.tvOrderby));
        assertEquals(names("竹纤维浴巾", "五星酒店纯棉毛巾三条装"), names(list));

        // the filter drawer: a price ceiling and the material 纯棉 (attr 101, its first value)
        list.findViewById(R.id.llShuaixuan).performClick();
        View drawer = list.findViewById(R.id.llRight);
        ((EditText) drawer.findViewById(R.id.etMaxPrice)).setText("50");
        ListView attrs = drawer.findViewById(R.id.listView);
        // A ListView has no child rows until it is laid out; row 1 is the material attribute.
        layout(attrs);
        View row = attrs.getChildAt(1);
        assertEquals("材质", text(row, R.id.tvType));
        ((ViewGroup) row.findViewById(R.id.gridView)).getChildAt(0).findViewById(R.id.tvModel).performClick();
        app.settle();
        app.screenshot(list);
        // The ceiling of 50 leaves out the bath towel at 69.00, and the material choice keeps the
        // cotton set, so one name remains.
        drawer.findViewById(R.id.btnOk).performClick();
        app.settle();
        assertEquals(names("五星酒店纯棉毛巾三条装"), names(list));
    }

    @Test
    public void scannedBarcodeOpensItsGoods() throws Exception {
        server.clientToken();
        GoodsList2Activity list = openList(1);
        list.findViewById(R.id.ibSys).performClick();
        // Scanning is started for a result, and the barcode is returned in the "result" extra of
        // an OK result.
        ShadowActivity.IntentForResult scan = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(MipcaActivityCapture.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(list).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "6901234500073"));
        GoodsInfoActivity info = app.runUntil(GoodsInfoActivity.class, 3000);
        assertEquals("普洱熟茶饼", text(info, R.id.tvGoodsName));

        // An unknown barcode such as "123" shows a toast and finishes the details screen instead
        // of leaving it empty.
        GoodsInfoActivity unknown = (GoodsInfoActivity) app.open(new Intent(server.context(), GoodsInfoActivity.class).putExtra("barcode", "123"));
        app.settle();
        assertEquals("查询不到该商品！", ShadowToast.getTextOfLatestToast());
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void goodsInfoShowsTheGoodsAddsToCartAndFavouritesAndBuysNow() throws Exception {
        // The member's id is the key for its cart and favourites in the store.
        Store.Member member = server.signIn("13800004101", "secret1");
        GoodsInfoActivity info = openInfo(2);
        assertEquals("竹纤维浴巾", text(info, R.id.tvGoodsName));
        assertEquals("69.00", text(info, R.id.tvSalePrice));
        assertEquals("￥99.00", text(info, R.id.tvMktprice));
        ((View) info.findViewById(R.id.tvGoodsName).getParent().getParent().getParent()).scrollTo(0, 280);
        app.screenshot(info);

        info.findViewById(R.id.btnAddCart).performClick();
        info.findViewById(R.id.btnAddCart).performClick();
        // Two adds of the same goods merge into one line with nums 2 rather than making two lines.
        app.settle();
        List<ShopApi.CartLine> cart = shop().cart(member.id);
        assertEquals(1, cart.size());
        assertEquals(2, cart.get(0).goodsId);
        assertEquals(2, cart.get(0).nums);

        info.findViewById(R.id.btnCollection).performClick();
        app.settle();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shop().favorites(member.id).get(0).goodsId);

        // sharing to WeChat: the stand-in has no WeChat app to share to
        info.findViewById(R.id.btnShare).performClick();
        // The share board is the latest alert dialog; row 0 is the WeChat target named above.
        ListView board = ShadowAlertDialog.getLatestAlertDialog().getListView();
        click(board, 0);
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());

        info.findViewById(R.id.btnShop).performClick();
        Intent buy = shadowOf(info).getNextStartedActivity();
        assertEquals(OrderSubmitActivity.class.getName(), buy.getComponent().getClassName());
        // Buying now sends the sale price times one, 69.0, with orderMode 0; checking out from the
        // cart sends orderMode 1.
        assertEquals(69.0, buy.getDoubleExtra("totalamount", 0), 0);
        assertEquals(0, buy.getIntExtra("orderMode", -1));
        Goods bought = (Goods) buy.getParcelableArrayListExtra("products").get(0);
        assertEquals(2, bought.getGoodsId());
        assertEquals(1, bought.getNums());

        info.findViewById(R.id.ibCart).performClick();
        assertEquals(CartActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void carouselOpensThePictureViewer() throws Exception {
        server.clientToken();
        GoodsInfoActivity info = openInfo(1);
        RecyclerView details = info.findViewById(R.id.detailRecyclerview);
        // The recycler must be laid out before child 3 exists; that picture opens the viewer with
        // a single picture.
        layout(details);
        details.getChildAt(3).performClick();
        Intent one = shadowOf(info).getNextStartedActivity();
        assertEquals(1, one.getStringArrayExtra("pics").length);

        // The ad carousel is sent a raw down and up at the same point, 50 ms apart, rather than a
        // performClick.
        info.findViewById(R.id.ad).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        info.findViewById(R.id.ad).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        PictureViewActivity viewer = app.runUntil(PictureViewActivity.class, 3000);
        assertEquals(2, viewer.getIntent().getStringArrayExtra("pics").length);
        // The index shown counts from 1: selection 0 shows "1", and after setSelection(1) it shows
        // "2".
        assertEquals("1", text(viewer, R.id.tvCurIndex));
        assertEquals("2", text(viewer, R.id.tvSize));
        AdapterView<?> gallery = viewer.findViewById(R.id.pic_gallery);
        gallery.setSelection(1);
        app.settle();
        assertEquals("2", text(viewer, R.id.tvCurIndex));

        // a long press saves the picture, once storage may be used
        shadowOf((android.app.Application) server.context()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // The long-press listener is called directly for position 1 after storage permission has
        // been granted.
        gallery.getOnItemLongClickListener().onItemLongClick(gallery, gallery.getSelectedView(), 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSaveImg).performClick();
        // The save is awaited by polling for a toast that begins with the saved-picture text, not
        // by settle().
        ServerRule.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("图片已保存"));
        // Exactly one file must land in DCIM/Chotel under external storage.
        assertEquals(1, new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Chotel").list().length);

        // A plain click on the picture finishes the viewer.
        gallery.performItemClick(gallery.getSelectedView(), 1, 1);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void cartSelectsChangesDeletesAndChecksOut() throws Exception {
        Store.Member member = server.signIn("13800004102", "secret2");
        // Seeds goods 1 with quantity 2 and goods 3 with quantity 4, which gives two rows.
        CartActivity cartScreen = openCart(member, 1, 2, 3, 4);
        ListView rows = cartScreen.findViewById(R.id.listView);
        layout(rows);
        assertEquals(2, rows.getAdapter().getCount());
        app.screenshot(cartScreen);
        click(rows, 1);
        assertEquals(3, shadowOf(cartScreen).getNextStartedActivity().getIntExtra("goodsId", 0));

        ((CheckBox) rows.getChildAt(0).findViewById(R.id.cbOk)).performClick();
        // Selecting row 0 alone gives 2 × 39.90 = 79.80, and the settle count is its quantity, 2,
        // not the number of rows.
        assertEquals("￥79.80", text(cartScreen, R.id.tvTotalPrice));
        assertEquals("结算(2)", text(cartScreen, R.id.tvSettlement));

        // quantity 2 -> 3 through the dialog
        rows.getChildAt(0).findViewById(R.id.tvNumber).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnAdd).performClick();
        dialog.findViewById(R.id.btnOk).performClick();
        app.settle();
        // The dialog raises goods 1 from 2 to 3 in the store.
        assertEquals(3, shop().cart(member.id).get(0).nums);

        // delete the second line
        layout(rows);
        rows.getChildAt(1).findViewById(R.id.btnDel).performClick();
        // Deleting asks for confirmation in a second dialog before the store drops the line.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        app.settle();
        assertEquals(1, shop().cart(member.id).size());
        layout(rows);
        assertEquals(1, rows.getAdapter().getCount());

        CheckBox all = cartScreen.findViewById(R.id.cbAll);
        // The select-all box is held pressed only while it is clicked, as a touch would leave it.
        all.setPressed(true);
        all.performClick();
        all.setPressed(false);
        // Only goods 1 is left, at quantity 3: 3 × 39.90 = 119.70.
        assertEquals("￥119.70", text(cartScreen, R.id.tvTotalPrice));
        cartScreen.findViewById(R.id.tvSettlement).performClick();
        Intent submit = shadowOf(cartScreen).getNextStartedActivity();
        assertEquals(OrderSubmitActivity.class.getName(), submit.getComponent().getClassName());
        assertEquals(119.7, submit.getDoubleExtra("totalamount", 0), 0.001);
        assertEquals(1, submit.getIntExtra("orderMode", -1));
        assertEquals(3, ((Goods) submit.getParcelableArrayListExtra("products").get(0)).getNums());

        // The row's edit button adds goods 1 to the member's favourites.
        rows.getChildAt(0).findViewById(R.id.btnEdit).performClick();
        app.settle();
        assertEquals(1, shop().favorites(member.id).get(0).goodsId);
    }

    @Test
    public void emptyCartLeadsBackToTheShopTab() throws Exception {
        CartActivity cartScreen = openCart(server.signIn("13800004106", "secret6"));
        // The empty cart's button sends the czy.ACTION_BACK_CATERY broadcast and finishes the cart
        // screen.
        cartScreen.findViewById(R.id.btn).performClick();
        assertEquals("czy.ACTION_BACK_CATERY", shadowOf((android.app.Application) server.context()).getBroadcastIntents().get(0).getAction());
        assertTrue(cartScreen.isFinishing());
    }

    // ---- rules and error paths ----

    @Test
    public void cartQuantityIsHeldBetweenOneAndTheStock() throws Exception {
        Store.Member member = server.signIn("13800004103", "secret3");
        // Goods 5 has 28 in the cart against a stock of 30.
        CartActivity cartScreen = openCart(member, 5, 28); // stock 30
        ListView rows = cartScreen.findViewById(R.id.listView);
        layout(rows);
        rows.getChildAt(0).findViewById(R.id.tvNumber).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText number = dialog.findViewById(R.id.etNumber);
        // Typed input is clamped at once: 99 becomes 30 with a stock toast, 0 becomes 1, and
        // reduce at 1 stays at 1.
        number.setText("99");
        assertEquals("30", number.getText().toString());
        assertEquals("库存紧张，最多只能买30件哦~", ShadowToast.getTextOfLatestToast());
        number.setText("0");
        assertEquals("1", number.getText().toString());
        dialog.findViewById(R.id.btnReduce).performClick();
        assertEquals("1", number.getText().toString());
        number.setText("30");
        dialog.findViewById(R.id.btnOk).performClick();
        app.settle();
        assertEquals(30, shop().cart(member.id).get(0).nums);

        // adding one more from the goods page goes past the stock: the server refuses it
        GoodsInfoActivity info = openInfo(5);
        info.findViewById(R.id.btnAddCart).performClick();
        app.settle();
        assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
        assertEquals(30, shop().cart(member.id).get(0).nums);
    }

    @Test
    public void cartSelectionKeepsTheTotalAndCountInStep() throws Exception {
        Store.Member member = server.signIn("13800004104", "secret4");
        CartActivity cartScreen = openCart(member, 1, 1, 2, 3);
        // With nothing selected, checkout shows a toast and starts no activity.
        cartScreen.findViewById(R.id.tvSettlement).performClick();
        assertEquals("请先添加商品进行结算", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(cartScreen).getNextStartedActivity());

        CheckBox all = cartScreen.findViewById(R.id.cbAll);
        all.setPressed(true);
        all.performClick();
        all.setPressed(false);
        // Goods 1 × 1 plus goods 2 × 3 gives 39.90 + 207.00 = 246.90, and the count is 1 + 3 = 4.
        assertEquals("￥246.90", text(cartScreen, R.id.tvTotalPrice));
        assertEquals("结算(4)", text(cartScreen, R.id.tvSettlement));
        ListView rows = cartScreen.findViewById(R.id.listView);
        layout(rows);
        ((CheckBox) rows.getChildAt(1).findViewById(R.id.cbOk)).performClick();
        assertEquals("￥39.90", text(cartScreen, R.id.tvTotalPrice));
        assertEquals("结算(1)", text(cartScreen, R.id.tvSettlement));
        // Unchecking any single row clears select-all, and checking that row again restores it
        // with the full total.
        assertTrue(!all.isChecked());
        ((CheckBox) rows.getChildAt(1).findViewById(R.id.cbOk)).performClick();
        assertTrue(all.isChecked());
        assertEquals("￥246.90", text(cartScreen, R.id.tvTotalPrice));

        // a pull-to-refresh clears the rows and the selection at once; the list may lay out again before the cart comes back
        ((ShopCartFragment) cartScreen.getSupportFragmentManager().findFragmentById(R.id.fragmentCart)).onRefresh();
        // The list is laid out before settle(), while the cart is still empty, so the count must
        // already read 0 when the rows are queried.
        rows.layout(0, 0, rows.getWidth(), 2000);
        assertEquals("结算(0)", text(cartScreen, R.id.tvSettlement));
        app.settle();
        assertEquals(2, rows.getAdapter().getCount());
    }

    @Test
    public void searchCategoryPopupTakesTheChildOfTheParentPicked() throws Exception {
        server.clientToken();
        // Children 11 and 12 are passed in with the search text "巾", as if they were the parent's
        // current children.
        ArrayList<Category> children = new ArrayList<>();
        for (int id : new int[]{11, 12}) {
            Category child = new Category();
            child.setCateId(id);
            child.setCateName(id == 11 ? "客房用品" : "洗浴用品");
            children.add(child);
        }
        GoodsList2Activity list = (GoodsList2Activity) app.open(new Intent(server.context(), GoodsList2Activity.class)
                .putExtra("strSearch", "巾").putExtra("pCateId", 1).putExtra("cate_id", 1).putParcelableArrayListExtra("children", children));
        app.settle();
        list.findViewById(R.id.llCate).performClick();
        Field f = GoodsList2Activity.class.getDeclaredField("categoryPopup");
        f.setAccessible(true);
        View popup = ((PopupWindow) f.get(list)).getContentView();
        // Picking parent row 2 reloads the children, so child row 0 is 洗浴用品 rather than the 客房用品
        // passed in.
        click(popup.<ListView>findViewById(R.id.parentList), 2);
        click(popup.<ListView>findViewById(R.id.childrenList), 0);
        app.settle();
        assertEquals("洗浴用品", text(list, R.id.tvCate));
        assertEquals(names("竹纤维浴巾"), names(list));
    }

    @Test
    public void signedOutUserIsSentToSignInAndTheActionResumes() throws Exception {
        server.clientToken();
        GoodsInfoActivity info = openInfo(6);
        // Each pair is a button id and the request code its sign-in prompt must use: add to cart
        // 4, buy now 5, favourite 3.
        int[][] asks = {{R.id.btnAddCart, 4}, {R.id.btnShop, 5}, {R.id.btnCollection, 3}};
        for (int[] ask : asks) {
            info.findViewById(ask[0]).performClick();
            ShadowActivity.IntentForResult login = shadowOf(info).getNextStartedActivityForResult();
            assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
            assertEquals(ask[1], login.requestCode);
        }
        Store.Member member = server.signIn("13800004105", "secret5");
        // After the member signs in, a result code of 1 comes back, and only the favourite is
        // checked for having resumed.
        shadowOf(info).receiveResult(new Intent(info, LoginActivity.class), 1, null);
        app.settle();
        assertEquals(6, shop().favorites(member.id).get(0).goodsId);
    }

    // ---- helpers ----

    private GoodsList2Activity openList(int topCategory) throws Exception {
        GoodsList2Activity list = (GoodsList2Activity) app.open(new Intent(server.context(), GoodsList2Activity.class)
                .putExtra("position", -1).putExtra("pCateId", topCategory).putExtra("cate_id", topCategory));
        app.settle();
        return list;
    }

    private GoodsInfoActivity openInfo(int goodsId) throws Exception {
        GoodsInfoActivity info = (GoodsInfoActivity) app.open(new Intent(server.context(), GoodsInfoActivity.class).putExtra("goodsId", goodsId));
        app.settle();
        return info;
    }

    private ShopApi.Shop shop() {
        // A new wrapper is built on every call over the server's current store, so no cached copy
        // is kept.
        return ShopApi.of(server.store());
    }

    /** The cart screen, once the member's cart holds these goods id and quantity pairs. */
    private CartActivity openCart(Store.Member member, int... lines) throws Exception {
        // Lines are read in pairs, so an odd count throws on lines[i + 1].
        for (int i = 0; i < lines.length; i += 2) {
            ShopApi.CartLine line = new ShopApi.CartLine();
            // For example, goods 3 for member 7 gives cartId 9037. A goods id that repeats gives
            // two lines with the same cartId.
            line.cartId = 9000 + lines[i] * 10 + member.id;
            line.goodsId = lines[i];
            line.nums = lines[i + 1];
            shop().cart(member.id).add(line);
        }
        CartActivity cartScreen = (CartActivity) app.open(new Intent(server.context(), CartActivity.class));
        app.settle();
        return cartScreen;
    }

    private static void click(AbsListView list, int position) {
        // Laying out first makes getChildAt return a row; the id passed is the adapter's own item
        // id.
        layout(list);
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    }

    /** Lays the list out tall enough to hold every row, at its width on the screen. */
    private static void layout(View view) {
        // A view that has not been laid out yet gets 320 px. The exact 4000 px height creates
        // every row that fits, and rows below it are not created.
        int width = view.getWidth() > 0 ? view.getWidth() : 320;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, 4000);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens the list's popup with its button and picks the item at that position. */
    private void pick(GoodsList2Activity list, int button, String popup, int position) throws Exception {
        list.findViewById(button).performClick();
        // The popup is read from the activity's private field by name, so renaming that field
        // throws NoSuchFieldException; its list is always R.id.listView.
        Field f = GoodsList2Activity.class.getDeclaredField(popup);
        f.setAccessible(true);
        click((ListView) ((PopupWindow) f.get(list)).getContentView().findViewById(R.id.listView), position);
        app.settle();
    }

    private static List<String> names(String... names) {
        return java.util.Arrays.asList(names);
    }

    /** The goods names the list shows. */
    private static List<String> names(GoodsList2Activity list) {
        RecyclerView rows = list.findViewById(R.id.recyclerview);
        // Rows without a tvGoodsName view are skipped, so only goods rows are listed, in screen
        // order.
        layout(rows);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View name = rows.getChildAt(i).findViewById(R.id.tvGoodsName);
            if (name != null) out.add(((TextView) name).getText().toString());
        }
        return out;
    }
}
