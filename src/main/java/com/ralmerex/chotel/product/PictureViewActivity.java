/*
 * Full-screen swipeable viewer for a string array of picture paths passed by the caller, starting
 * at a given position. A PicGallery shows the images through GalleryImageAdapter while a label
 * tracks the 1-based current index. A tap closes the viewer, a double tap toggles zoom on the
 * current MyImageView, and a long press opens SaveImageDialog. Before the dialog opens,
 * read-storage permission is checked on Android 6.0 and later. The long-pressed path is held in a
 * field so the permission callback can still open the dialog after the user answers.
 */
package com.ralmerex.chotel.product;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.myview.MyImageView;
import com.ralmerex.chotel.myview.PicGallery;
import com.ralmerex.chotel.myview.SaveImageDialog;
import com.ralmerex.chotel.product.adapter.GalleryImageAdapter;

public class PictureViewActivity extends TitleBarActivity {

    //读写内存权限请求
    public static final int REQUEST_STORAGE_PERMISSION = 1;
    public static final int INVALID_INDEX = -1;

    /**
     * Written on long press and read again in onRequestPermissionsResult, which has no access to
     * the gallery position.
     */
    private String selectedPic;//选中图片
    private PicGallery gallery;// 图片
    // 当前选定的索引及图片的总数
    private int picCount, currentIndex;
    private String[] pics = null;
    private GalleryImageAdapter picAdapter;
    private TextView indexText, sizeText;

    @Override
    protected void initParams() {
        setContentView(R.layout.aty_picture);
        Intent intent = getIntent();
        // Defaults to the first picture when no "position" extra is given.
        currentIndex = intent.getIntExtra("position", 0);
        pics = getIntent().getStringArrayExtra("pics");
        if (pics != null) {
            picCount = pics.length;
            for (int i = 0; i < pics.length; i++) {
                CommonUtils.logMessage(">>>>" + pics[i]);
            }
        }
    }

    @Override
    protected void initData() {
        indexText = (TextView) findViewById(R.id.tvCurIndex);
        sizeText = (TextView) findViewById(R.id.tvSize);
        sizeText.setText("" + pics.length);
        gallery = (PicGallery) findViewById(R.id.pic_gallery);

        gallery.setVerticalFadingEdgeEnabled(false);
        gallery.setHorizontalFadingEdgeEnabled(false);
        // The gallery uses this detector for double taps on top of its own swipe handling.
        gallery.setDetector(new GestureDetector(this,
                new DoubleTapListener()));
        picAdapter = new GalleryImageAdapter(PictureViewActivity.this);
        picAdapter.setImages(pics);
        gallery.setAdapter(picAdapter);

        // 图片被点击时
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                finish();
                // 0 means no entering animation; only the exiting slide-right is played.
                overridePendingTransition(0, R.anim.base_slide_right_out);
            }
        });
        // 图片被长按
        gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter,
                                           View view, int position, long id) {
                selectedPic = pics[position];
                // Runtime permissions exist only from API 23 (M); on older devices the manifest
                // grant is enough and the dialog opens at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                    requestPermissions(permissions, REQUEST_STORAGE_PERMISSION);
                } else {
                    CommonUtils.logMessage(">>>>33333");
                    // 保存到本地
                    SaveImageDialog.show(activity, selectedPic);
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        // 滑动监听
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // 选定图片
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Shown 1-based: position 0 displays "1", next to the total from sizeText.
                indexText.setText("" + (position + 1));
                CommonUtils.logMessage("curIndex>>>" + position);
                currentIndex = position;
            }

            // 取消选定图片
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Selecting the start index also fires onItemSelected, which fills the index label;
        // position 2, for example, shows "3".
        gallery.setSelection(currentIndex);//设置当前图片的索引位置

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // An empty grantResults array, as when the request is interrupted, is handled as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 保存到本地
                SaveImageDialog.show(activity, selectedPic);
            } else {
                CommonUtils.showToast("该功能需要读写（存储）权限，请在下次一次操作中允许该权限！");
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    // 双击
    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Consuming the confirmed single tap here does not block the gallery's item click,
            // which is what closes the viewer.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            View selectedView = gallery.getSelectedView();
            if (selectedView instanceof MyImageView) {
                MyImageView imageView = (MyImageView) selectedView;
                // Toggles between the two limits: with min 1.0 and a current scale of 1.5 it zooms
                // back to 1.0; at exactly 1.0 it zooms to the maximum.
                if (imageView.getScale() > imageView.getMiniZoom()) {
                    imageView.zoomTo(imageView.getMiniZoom());
                } else {
                    imageView.zoomTo(imageView.getMaxZoom());
                }
            }
            return true;
        }
    }
}
