/*
 * Shows a bottom-anchored dialog with a room's details, an image carousel and a reserve button.
 * The constructor keeps the context, which must be an Activity implementing OnSubmitListener.
 * build() inflates the layout, wires the views and sizes the window. It must run before bindRoom,
 * setCancelable, setCanceledOnTouchOutside, show or dismiss, since those use the fields it sets.
 * bindRoom fills the text and images from a Room, and the reserve button passes that room back to
 * the context through onSubmitHotel.
 */
package com.ralmerex.chotel.myview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.bean.ImageBean;
import com.ralmerex.chotel.model.OnSubmitListener;
import com.ralmerex.chotel.model.Room;
import com.ralmerex.chotel.product.PictureViewActivity;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.ScreenInfo;
import com.ralmerex.chotel.util.UserPrefs;

import java.util.ArrayList;
import java.util.List;

public class RoomDetailDialog {

    private final int initialValue = 1;
    private Dialog dialog;
    private Display display;
    private Context context;
    private TextView roomNameText, priceText, areaText, floorText, windowText, breakfastText, computerText, styleText, descriptionText;
    private ImageView closeButton;
    private MyImgScroll imgScroll;
    private List<View> viewList;
    /**
     * Taken from the bound room; the tap handler also reads it to build the picture viewer's list.
     */
    private List<ImageBean> imageList;
    private Room room;
    private LinearLayout dotLayout;
    private OnSubmitListener submitListener;
    private Button reserveButton;

    public RoomDetailDialog(Context context) {
        this.context = context;
        // Throws ClassCastException if the context does not implement OnSubmitListener.
        this.submitListener = (OnSubmitListener) context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Returns this so the setters and show can be chained after it.
     */
    public RoomDetailDialog build() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.room_detail_dialog, null);

        // 设置宽度
        view.setMinimumWidth(display.getWidth());

        roomNameText = (TextView) view.findViewById(R.id.tvRoomName);
        closeButton = (ImageView) view.findViewById(R.id.ivClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog field is assigned later in build; this listener reads it only at
                // click time, after that assignment.
                dialog.dismiss();
            }
        });
        priceText = (TextView) view.findViewById(R.id.tvPrice);
        reserveButton = (Button) view.findViewById(R.id.btnReserve);

        areaText = (TextView) view.findViewById(R.id.tvRoomArea);
        floorText = (TextView) view.findViewById(R.id.tvRoomFloor);
        windowText = (TextView) view.findViewById(R.id.tvRoomWindow);
        breakfastText = (TextView) view.findViewById(R.id.tvBreakFirst);
        computerText = (TextView) view.findViewById(R.id.tvComputer);
        styleText = (TextView) view.findViewById(R.id.tvRoomStyle);
        descriptionText = (TextView) view.findViewById(R.id.tvRoomDescription);
        imgScroll = (MyImgScroll) view.findViewById(R.id.ad);
        dotLayout = (LinearLayout) view.findViewById(R.id.vb);

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The cast requires an Activity context.
        ScreenInfo screen = new ScreenInfo((Activity) context);
        // Keeps a 2:1 width-to-height ratio: a 1080-pixel-wide screen gives 540, a 720-pixel one
        // gives 360.
        imageParams.height = (int) (screen.getWidth() / 1080.0f * 540.0f);
        imgScroll.setLayoutParams(imageParams);
        imgScroll.setOnSingleTouchListener(new MyImgScroll.OnSingleTouchListener() {
            @Override
            public void onSingleTouch(int position) {
                // With no images bound, taps on the carousel do nothing.
                if (imageList == null || imageList.size() <= 0) {
                    return;
                }
                String[] imgs = new String[imageList.size()];
                for (int i = 0; i < imageList.size(); i++) {
                    imgs[i] = imageList.get(i).getImage();
                }
                Intent intent = new Intent(context, PictureViewActivity.class);
                // position is the tapped index into pics, which holds each image URL in imageList
                // order.
                intent.putExtra("position", position);
                intent.putExtra("pics", imgs);
                context.startActivity(intent);
            }
        });

        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.setContentView(view);

        // 自定义Dialog布局参数
        Window window = dialog.getWindow();
        // Anchored bottom-left with zero offsets, so the screen-wide window sits flush against the
        // bottom edge.
        window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = 0;
        lp.width = screen.getWidth(); // 宽度为屏幕宽度
        // Integer math, e.g. 1920 * 7 / 10 = 1344.
        lp.height = screen.getHeight() * 7 / 10;

        window.setAttributes(lp);

        reserveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before checking stock, so the dialog closes in every branch.
                dismiss();

                // Sold-out rooms stop here with a toast and the listener is not called.
                if (room.getStockNum() <= 0) {
                    CommonUtils.showToast("已定完，请选择其它房型");
                } else if (!UserPrefs.isLoggedIn()) {
                    CommonUtils.showToast("请先登录");
                    submitListener.onSubmitHotel(room);
                } else {
                    submitListener.onSubmitHotel(room);
                }
            }
        });

        return this;
    }

    public RoomDetailDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public RoomDetailDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * Builds one center-cropped ImageView per image and starts the carousel. A null list leaves
     * the carousel untouched, an empty list hides it, and one image hides the dot row. For
     * example, three images show both the carousel and the dots, while one image shows only the
     * carousel.
     */
    private void setupImages() {
        if (imageList == null) {
            return;
        }

        viewList = new ArrayList<View>();
        for (int i = 0; i < imageList.size(); i++) {
            ImageView iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewList.add(iv);
            // Copies each image's main URL into its small-picture field before the list reaches
            // the carousel.
            imageList.get(i).setSmallPic(imageList.get(i).getImage());
        }

        if (imageList.size() == 0) {
            imgScroll.setVisibility(View.GONE);
        } else {
            imgScroll.start(context, viewList, 0, dotLayout, R.layout.item_ad_bottom, R.id.ad_item_v, R.drawable.dot_focused, R.drawable.dot_normal, imageList);
        }

        if (imageList.size() <= 1) {
            dotLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A null room is ignored and the previous content stays; build() must already have run.
     * Concatenating with "" turns a null getter result into the text "null".
     */
    public void bindRoom(Room room) {
        if (room != null) {
            this.room = room;
            imageList = room.getImageList();

            roomNameText.setText("" + room.getRoomName());
            priceText.setText(CommonUtils.formatPrice(room.getPrice()));

            areaText.setText("面积：" + room.getRoomArea());
            floorText.setText("楼层：" + room.getRoomFloor());
            windowText.setText("窗户：" + room.getRoomWindow());
            breakfastText.setText("早餐：" + room.getBreakfast());
            computerText.setText("宽带：" + room.getComputer());
            styleText.setText("房型：" + room.getRoomStyle());
            descriptionText.setText("" + room.getDescription());
            setupImages();
        }
    }

    public void show() {
        dialog.show();
    }

    /**
     * Shows the same dialog as show().
     */
    public void showDialog() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
