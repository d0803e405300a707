/*
 * Lets the user pick pictures from the device's image store, or take a new photo, and returns the
 * chosen file paths to the calling screen. Startup first checks the storage read permission. Once
 * it is held, the counter and grid are set up and a background thread queries the media store,
 * handing the list back through the main-thread handler that reveals the grid. Tapping the first
 * grid cell starts the camera, asking for that permission first if needed, and a successful
 * capture is scanned into the store and the list re-queried the same way. Selected paths go back
 * under the extra "all_path" with RESULT_OK.
 */
package com.ralmerex.chotel.hotel;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.bumptech.glide.Glide;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.adapter.GalleryAdapter;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.model.CustomGallery;
import com.ralmerex.chotel.myview.ConfirmDialogBuilder;
import com.ralmerex.chotel.myview.MyGridView;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.ProgressHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * 图片选择页面，支持拍照和多选
 */
public class CustomGalleryActivity extends TitleBarActivity implements
        View.OnClickListener, GalleryAdapter.OnSelectChangeListener {

    /**
     * Hidden until the first query finishes; loadHandler makes it visible.
     */
    MyGridView gridGallery;
    /**
     * Only initGrid creates it, so it stays null until setupCounter has run; it caps selections at
     * remainingCount.
     */
    GalleryAdapter galleryAdapter;

    Button okButton;

    /**
     * Target file of the latest camera capture; set by openCamera and read again when the camera
     * result arrives and when the media scan is requested.
     */
    private File photoFile;
    /**
     * totalCount is the caller's overall limit and remainingCount what is left after subtracting
     * the caller's "size" extra; both are filled in setupCounter.
     */
    private int totalCount, remainingCount;
    /**
     * Intent action; initData closes the screen when it is null, and initGrid enables multi-select
     * only for the multiple-pick action.
     */
    String action;

    /**
     * Serves as the request code of both the camera activity and the camera permission request;
     * the two answers arrive in different callbacks, so they do not clash.
     */
    public final static int CAMERA_REQUEST_CODE = 4;

    /**
     * Replaced wholesale by a background thread, then read on the main thread once message 1
     * arrives, so the message hand-off orders the write before the read.
     */
    private ArrayList<CustomGallery> galleryList = new ArrayList<CustomGallery>();

    /**
     * Created without a Looper while the activity is being constructed, so it runs on the main
     * thread; the query threads post here because they cannot touch views themselves.
     */
    Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is the only code sent and means the image query finished; this closes the
            // spinner, shows the grid and pushes the new list into the adapter.
            if (msg.what == 1) {
                ProgressHelper.dismissProgress();
                gridGallery.setVisibility(View.VISIBLE);
                galleryAdapter.setItems(galleryList);
            }
        }
    };

    @Override
    protected void initParams() {
        // Below API 23 permissions are granted at install, so only newer systems ask here; the
        // answer arrives in onRequestPermissionsResult under code 1.
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            CommonUtils.logMessage(">>>>33333");
        }
        setContentView(R.layout.aty_gallery);
    }

    @Override
    protected void initData() {
        // Without an action there is no pick mode to serve, so the screen closes at once.
        action = getIntent().getAction();
        if (action == null) {
            finish();
            return;
        }
        titleView.setText("选择图片");
        backButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(CustomGalleryActivity.this);
        // Without the storage permission the pictures are listed once it is granted.
        if (Build.VERSION.SDK_INT < 23
                || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            setupCounter();
        }
    }

    /**
     * 设置计数器
     */
    protected void setupCounter() {
        ProgressHelper.showProgress(CustomGalleryActivity.this);
        // Example: total 9 and size 3 leave 6 picks, so the button reads 添加(0/6); missing extras
        // default to 0, giving 0 picks.
        totalCount = getIntent().getIntExtra("total", 0);
        remainingCount = totalCount - getIntent().getIntExtra("size", 0);
        saveButton.setText("添加(" + "0/" + remainingCount + ")");
        initGrid();
    }

    /**
     * 初始化图片列表
     */
    private void initGrid() {
        gridGallery = (MyGridView) findViewById(R.id.gridGallery);
        galleryAdapter = new GalleryAdapter(CustomGalleryActivity.this);
        //设置限制数
        galleryAdapter.setMaxCount(remainingCount);
        //多选模式
        if (action.equalsIgnoreCase("czy.ACTION_HOTEL_MULTIPLE_PICK")) {
            // Item taps are wired only in multi-select mode, where position 0 is the camera cell.
            gridGallery.setOnItemClickListener(multiItemClickListener);
            galleryAdapter.setMultiMode(true);
        } else if (action.equalsIgnoreCase("czy.ACTION_HOTEL_PICK")) {
        }
        //设置adapter
        gridGallery.setAdapter(galleryAdapter);
        //完成按钮
        okButton = (Button) findViewById(R.id.btnGalleryOk);
        // Does the same as the title-bar save button: returns the selected paths and closes.
        okButton.setOnClickListener(okClickListener);
        //加载完成前先隐藏列表
        gridGallery.setVisibility(View.GONE);
        //解析图片
        new Thread() {
            @Override
            public void run() {
                // The media-store query and the per-file header decoding run off the main thread;
                // the result reaches the views only through loadHandler.
                galleryList = queryImages();
                Message message = new Message();
                message.what = 1;
                loadHandler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Creates an empty timestamp-named .jpg under DCIM/HotelPhotos on external storage and asks a
     * camera app to write the picture there; the result comes back in onActivityResult under
     * CAMERA_REQUEST_CODE. When storage is not mounted it only shows a toast.
     */
    private void openCamera() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            CommonUtils.showToast("抱歉，內存卡不能用！");
            return;
        }
        //创建路径目录
        File targetDir = new File(Environment.getExternalStorageDirectory() + "/DCIM/HotelPhotos/");
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        //保证图片名称不同，使用当前时间
        Long tsLong = new Date().getTime();
        String dirPath = Environment.getExternalStorageDirectory() + "/DCIM/HotelPhotos/" + tsLong + ".jpg";
        photoFile = new File(dirPath);
        if (!photoFile.exists()) {
            try {
                //创建文件
                photoFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //执行拍照
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 指定存储路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    /**
     * 动态获取图片列表，从后往前排序
     */
    private ArrayList<CustomGallery> queryImages() {
        // Queries DATA, DISPLAY_NAME, DATE_ADDED and _ID sorted by DATE_ADDED ascending, keeps
        // only files wide enough, then reverses the list so the newest image comes first; only the
        // path is stored in each item.
        ArrayList<CustomGallery> list = new ArrayList<>();
        final Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        //获取图片路径，名称等
        String[] projection = new String[]{
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns._ID
        };
        //查询数据库获取图片路径
        Cursor cursor = activity.getContentResolver().query(images, projection, null, null, MediaStore.Images.ImageColumns.DATE_ADDED);
        // A null cursor yields an empty list, so the grid shows nothing rather than failing.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final CustomGallery item = new CustomGallery();
                String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));

                item.setSdcardPath(imagePath);
                //过滤掉一部分图片
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds only the header is read and no pixels are allocated, so
                // this check stays cheap even for large photos.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, options);
                CommonUtils.logMessage(">>>>>>" + options.outWidth);

                // BitmapFactory sets outWidth to -1 when a file cannot be decoded, so unreadable
                // files are dropped along with images 100 pixels wide or narrower.
                if (!".downloading".equals(imagePath) && options.outWidth > 100) {
                    list.add(item);
                }
            }
            //关闭游标
            cursor.close();
        }
        //反转集合
        Collections.reverse(list);
        return list;
    }

    /**
     * 计数器
     */
    @Override
    public void onSelectChanged(int count) {
        // Example: 2 picks with 6 remaining reads 添加(2/6).
        saveButton.setText("添加(" + count + "/" + remainingCount + ")");
    }

    @Override
    public void onClick(View view) {
        // Only the title-bar save button is handled; it gathers the paths of getSelectedItems into
        // the "all_path" array and closes.
        switch (view.getId()) {
            case R.id.btnSave:
                if (galleryAdapter == null) break;  // nothing listed: no permission yet
                ArrayList<CustomGallery> list = galleryAdapter.getSelectedItems();
                String[] allPath = new String[list.size()];
                for (int i = 0; i < allPath.length; i++) {
                    allPath[i] = list.get(i).getSdcardPath();
                }
                // An empty selection still returns RESULT_OK with a zero-length array.
                Intent data = new Intent().putExtra("all_path", allPath);
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }

    AdapterView.OnItemClickListener multiItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int pos,
                                long id) {
            // Position 0 is the camera cell; on API 23+ the camera permission is asked first, and
            // a grant opens the camera from onRequestPermissionsResult.
            if (pos == 0) {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        String[] permissions = new String[]{Manifest.permission.CAMERA};
                        requestPermissions(permissions, CAMERA_REQUEST_CODE);
                    } else {
                        openCamera();
                    }
                } else {
                    openCamera();
                }
            } else {
                galleryAdapter.toggleSelection(view, pos);
            }
        }
    };

    AdapterView.OnItemClickListener singleItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
            // Returns the tapped item's path under "single_path" and closes the screen.
            CustomGallery item = galleryAdapter.getItemAt(position);
            Intent data = new Intent().putExtra("single_path", item.getSdcardPath());
            setResult(RESULT_OK, data);
            finish();
        }
    };

    View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds the same "all_path" result as the save button.
            ArrayList<CustomGallery> list = galleryAdapter.getSelectedItems();
            String[] allPath = new String[list.size()];
            for (int i = 0; i < allPath.length; i++) {
                allPath[i] = list.get(i).getSdcardPath();
            }
            Intent data = new Intent().putExtra("all_path", allPath);
            setResult(RESULT_OK, data);
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return for the camera request with a photo file set triggers the scan;
        // any other outcome shows the 拍照失败 toast.
        if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK && null != photoFile && null != photoFile.getAbsolutePath()) {
            scanNewPhoto(photoFile.getAbsolutePath());
        } else {
            CommonUtils.showToast("拍照失败");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 把新拍的图片添加到相册，并更新列表
     */
    public void scanNewPhoto(String filePath) {
        // Asks the media scanner to index photoFile, then re-queries on a background thread after
        // a fixed 500 ms pause; the refreshed list reaches the grid through loadHandler message 1.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            CommonUtils.showToast("抱歉，內存卡不能用！");
            return;
        }
        try {
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(photoFile)));
            new Thread() {
                @Override
                public void run() {
                    // 等待系统解析图片
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    galleryList = queryImages();
                    Message message = new Message();
                    message.what = 1;
                    loadHandler.sendMessage(message);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 压缩图片
     */
    public void compressImage(String filePath) {
        // Rewrites the file at filePath in place as a JPEG of at most about 800 pixels wide and
        // about 256 KB: it reads the size, decodes with a power-of-two sample size, scales wide
        // images to 800, then lowers JPEG quality until the bytes fit.
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // 只读取图片尺寸
        newOpts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, newOpts);// 此时返回bm为空
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        CommonUtils.logMessage("w>>>>" + w);
        float hh = 800f;// 目标宽度800
        int size;
        if (w <= hh) {
            size = 2;
        } else {
            // Example: w = 2000 gives 2000/800 = 2.5, whose log2 (about 1.32) rounds up to 2, so
            // size = 4 and the decode is about 500 pixels wide; widths up to 800 are always halved
            // with size 2.
            size = (int) Math.pow(2, Math.ceil(Math.log(w / hh) / Math.log(2)));
            CommonUtils.logMessage("size>>>>" + size);
        }
        newOpts.inSampleSize = size;//设置采样率
        bitmap = BitmapFactory.decodeFile(filePath, newOpts);
        if (w > 800) {
            // scaleBitmap sets the width to exactly 800 and scales the height by the same factor,
            // so the 500-pixel decode above is enlarged by 1.6.
            bitmap = scaleBitmap(bitmap, 800);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
        // The limit is 256 * 1024 = 262144 bytes; each pass recompresses at the current quality
        // and then subtracts 5, so the first retry repeats quality 100.
        while (baos.toByteArray().length > 256 * 1024) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 5;
            CommonUtils.logMessage("length>>>>" + baos.toByteArray().length);
        }
        try {
            // The compressed bytes overwrite the source file in place.
            baos.writeTo(new FileOutputStream(filePath));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                baos.flush();
                baos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Returns a copy scaled uniformly so its width equals newWidth, or null for null input.
     * Example: 400x300 with newWidth 800 gives factor 2.0 and 800x600. The source is recycled
     * whenever a new bitmap was made, so callers must not use origin afterwards.
     */
    public Bitmap scaleBitmap(Bitmap origin, int newWidth) {
        if (origin == null) {
            return null;
        }
        int height = origin.getHeight();
        int width = origin.getWidth();
        float scaleWidth = ((float) newWidth) / width;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleWidth);
        Bitmap result = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        // createBitmap may hand back the source itself when no scaling is needed
        if (result != origin) {
            origin.recycle();
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears Glide's memory cache when the picker closes; clearMemory must run on the main
        // thread, which onDestroy does.
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the storage read request from initParams or the dialog; code 4 is the camera
        // permission asked from the first grid cell.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant now runs the setup that initData skipped.
                    setupCounter();
                } else {
                    // A refusal opens a confirm dialog whose button asks again under code 1, so
                    // this repeats until the user grants or leaves.
                    new ConfirmDialogBuilder(activity).build().setTitle("图片列表加载失败，请先允许该读写(存储)权限？").setOnConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Build.VERSION.SDK_INT >= 23) {
                                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                                    requestPermissions(permissions, 1);
                                }
                            }
                        }
                    }).show();
                }
                break;
            case CAMERA_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    CommonUtils.showToast("拍照失败，请在下次一次操作中允许该权限！");
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
