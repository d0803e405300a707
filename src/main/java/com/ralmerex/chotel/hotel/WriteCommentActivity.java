/*
 * Collects a hotel review of four star ratings, free text and up to five photos, and posts it as
 * one JSON object for the booking and hotel ids received in the launching Intent. Tapping the
 * first grid cell opens an image picker, and the returned paths come back through
 * onActivityResult. Files of about 200 KB or less are Base64-encoded as they are. Larger ones go
 * through saveImageToCache and compressImage, which shrink, rotate and re-encode them as JPEG
 * under 200 KB before encoding. Every result is appended to imageList, the one list shared by the
 * grid adapter, the delete callback and submitComment, which reads the rating fields kept up to
 * date by the bar listeners.
 */
package com.ralmerex.chotel.hotel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.adapter.ImageChoiceAdapter;
import com.ralmerex.chotel.util.ImageUtil;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.UserPrefs;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.bean.ImageBean;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.myview.DragGridView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 写评论
 */
public class WriteCommentActivity extends TitleBarActivity implements View.OnClickListener, ImageChoiceAdapter.OnDeleteListener {

    /**
     * Request code that onActivityResult matches to tell picker results apart from other results.
     */
    public static final int REQUEST_PICK_IMAGES = 5;

    private AppCompatRatingBar locMarkBar;
    private AppCompatRatingBar serviceMarkBar;
    private AppCompatRatingBar equipmentMarkBar;
    private AppCompatRatingBar healthMarkBar;

    private EditText reviewContent;


    private DragGridView gridGallery;
    /**
     * Not read in the code shown here.
     */
    public static final int COLUMN_COUNT = 3;
    /** 最多选择图片的个数 */
    private int maxImageCount = 5;

    private ImageChoiceAdapter imageAdapter;

    /**
     * Used in two ways: as a target width in pixels for compressImage, and multiplied by 1024 as
     * the byte limit, so 200 gives 204800 bytes.
     */
    private final int maxImageSide = 200;//最大边长
    /**
     * Paths from the most recent picker result only; the images they produce are appended to
     * imageList, never replacing earlier ones.
     */
    private String[] selectedPaths;
    /**
     * Each entry holds the original path as thumpic and the Base64 JPEG or file bytes as smallPic;
     * submitComment sends the entries in list order.
     */
    private List<ImageBean> imageList = new ArrayList<ImageBean>();
    private ImageUtil imageProcessor;//图片处理
    private int hotelId;//酒店ID
    private int bookingId;//订单ID

    /**
     * Ratings start at 5.0 and change only when the user moves a bar, so a bar left untouched is
     * always submitted as 5.0.
     */
    private float locMark = 5.0f;
    private float serviceMark = 5.0f;
    private float equipmentMark = 5.0f;
    private float healthMark = 5.0f;

    @Override
    protected void initParams() {
        setContentView(R.layout.aty_write_comment);
        // A missing extra leaves the id at 0, and that 0 is sent to the server unchanged.
        bookingId = getIntent().getIntExtra("bookingId", 0);
        hotelId = getIntent().getIntExtra("hotelId", 0);
    }

    @Override
    protected void initData() {
        titleView.setText("写评论");
        backButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        locMarkBar = (AppCompatRatingBar) findViewById(R.id.rbarLocMark);
        serviceMarkBar = (AppCompatRatingBar) findViewById(R.id.rbarServiceMark);
        equipmentMarkBar = (AppCompatRatingBar) findViewById(R.id.rbarEquipmentMark);
        healthMarkBar = (AppCompatRatingBar) findViewById(R.id.rbarHealthMark);

        gridGallery = (DragGridView)findViewById(R.id.gridGallery);
        // Deletions from the grid reach onDelete, which removes the entry from imageList so a
        // deleted image is not uploaded.
        gridGallery.setOnDeleteListener(this);
        imageAdapter = new ImageChoiceAdapter(this);
        gridGallery.setAdapter(imageAdapter);
        // Gives the adapter the same cap of 5 that the click listener enforces.
        imageAdapter.setTotalCount(maxImageCount);//设置选择图片的数量
        gridGallery.setOnItemClickListener(itemClickListener);

        reviewContent = (EditText) findViewById(R.id.etReviewcontent);

        imageProcessor = new ImageUtil();
    }

    @Override
    protected void initListener() {
        saveButton.setOnClickListener(this);
        // These listeners need the bars found in initData, so that method must have run first. The
        // fromUser check ignores changes made from code, so only user input updates the fields.
        locMarkBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (fromUser) {
                    locMark = rating;
                }
            }
        });
        serviceMarkBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (fromUser) {
                    serviceMark = rating;
                }
            }
        });
        equipmentMarkBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (fromUser) {
                    equipmentMark = rating;
                }
            }
        });
        healthMarkBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (fromUser) {
                    healthMark = rating;
                }
            }
        });

    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Only position 0 acts as the add button; taps on other cells do nothing here.
            if (position == 0) {
                // Checks the count before launching, so with 5 images already attached the picker
                // never opens and a toast shows instead.
                if (imageList.size() >= maxImageCount) {
                    CommonUtils.showToast("你最多只能添加" + maxImageCount + "张图片！");
                } else {
                    // Passes the cap and the current count as extras so the picker knows how many
                    // images are already attached.
                    Intent i = new Intent("czy.ACTION_HOTEL_MULTIPLE_PICK").putExtra("total", maxImageCount)
                            .putExtra("size", imageList.size());
                    startActivityForResult(i, REQUEST_PICK_IMAGES);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a different request code skips all processing but still reaches
        // super.
        if (requestCode == REQUEST_PICK_IMAGES && resultCode == RESULT_OK) {
            ImageBean image = null;
            selectedPaths = data.getStringArrayExtra("all_path");//返回的图片地址数组
            if (selectedPaths != null) {
                for (int i = 0; i < selectedPaths.length; i++) {
                    CommonUtils.logMessage(">>>" + selectedPaths[i]);
                    InputStream fis;
                    try {
                        fis = new FileInputStream(new File(selectedPaths[i]));
                        // available() on a FileInputStream is used as the file length in bytes.
                        CommonUtils.logMessage(">>>" + fis.available());
                        //如果图片大小超过200k，则压缩
                        if (fis.available() / 1000 > 200) {
                            saveImageToCache(selectedPaths[i]);
                        } else {
                            image = new ImageBean();
                            image.setThumpic(selectedPaths[i]);

                            String smallPic = encodeFileBase64(selectedPaths[i]);
                            image.setSmallPic(smallPic);
                            imageList.add(image);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Pushes the whole list again, so the grid shows both earlier and new images.
            if (imageAdapter != null) {
                imageAdapter.setImages(imageList);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 确认内存卡可用并建好目录后压缩图片
     */
    public void saveImageToCache(String path) {
        String state = Environment.getExternalStorageState();
        // Without mounted external storage the image is dropped: a toast is shown and nothing is
        // added to imageList.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            //内存卡不可用
            Toast.makeText(this, "抱歉，內存卡不能用！", Toast.LENGTH_LONG).show();
            return;
        }
        File sdcardDir = Environment.getExternalStorageDirectory();
        // The same directory is rebuilt by compressImage when it writes the output file, so the
        // two paths must stay identical.
        File dir = new File(sdcardDir + "/Chotel" + "/myimg/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            compressImage(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 对图片进行Base64编码
     *
     * @param fileName：文件名称
     */
    public static String encodeFileBase64(String fileName) {
        InputStream in = null;
        byte[] data = null;
        try {
            in = new FileInputStream(fileName);
            // Reads the whole file with a single read into a buffer sized by available(). NO_WRAP
            // gives one line with no line breaks, ready to place in a JSON string.
            data = new byte[in.available()];
            in.read(data);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }


    /**
     * 通过缩放方式使得图片符合要求
     *
     * @param bitmap
     * @param w 目标宽度
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int w) {
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // 计算缩放比例
        float scaleWidth = ((float) w) / width;

        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleWidth);
        Bitmap opBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        // The input bitmap is recycled, so callers must use only the returned bitmap afterwards.
        bitmap.recycle();

        return opBitmap;
    }

    /**
     * 压缩图片
     *
     * @param path ：原图片路径
     */
    public void compressImage(String path) {

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode only reads the dimensions into outWidth and outHeight; no pixels are
        // loaded.
        opts.inJustDecodeBounds = true;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeFile(path, opts);
        opts.inJustDecodeBounds = false;
        int w = opts.outWidth;
        int h = opts.outHeight;
        CommonUtils.logMessage("w>>>>" + w);
        int size;
        if (w <= maxImageSide) {
            size = 2;
        } else {
            // Picks the smallest power of two that brings the width down to maxImageSide or below.
            // For a width of 1000: 1000/200 = 5, log2 5 is about 2.32, the ceiling is 3, so the
            // size is 8 and the decoded width is about 125.
            size = (int) Math.pow(2, Math.ceil(Math.log((float) w / maxImageSide) / Math.log(2)));
            CommonUtils.logMessage("size>>>>" + size);
        }
        opts.inSampleSize = size;

        CommonUtils.logMessage("srcPath>>>>" + path);
        Bitmap bmp = BitmapFactory.decodeFile(path, opts);

        if (bmp == null || bmp.isRecycled()) {
            CommonUtils.showToast("该图片无法设置为头像");
            return;
        }

        // 不进行压缩的原图
        if (w <= maxImageSide) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
            byte[] datas = os.toByteArray();
            // 小于200k则按原尺寸重新解码
            if (datas.length < maxImageSide * 1024) {
                opts.inSampleSize = 1;
                bmp = BitmapFactory.decodeFile(path, opts);
            }
        }

        // 水平方向的缩放比例
        if (w > maxImageSide) {
            bmp = scaleBitmap(bmp, maxImageSide);
        }

        // 修正图片角度
        int degree = imageProcessor.getExifOrientation(path);
        bmp = imageProcessor.rotateBitmap(degree, bmp);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (bmp == null || bmp.isRecycled()) {
            return;
        }

        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        // 压缩到200K以下
        int options = 100;
        // After the first encode at quality 100, each pass re-encodes from scratch at 100, 95, 90
        // and so on until the output is 204800 bytes or less.
        while (out.toByteArray().length > maxImageSide * 1024) {
            out.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, options, out);
            options -= 5;
        }

        try {
            Long timestamp = new Date().getTime();
            // The current time in milliseconds makes the file name, so each compressed copy gets
            // its own file in the directory that saveImageToCache created.
            String fileName = Environment.getExternalStorageDirectory() + "/Chotel" + "/myimg/" + timestamp + ".jpg";
            OutputStream outputStream = new FileOutputStream(fileName);
            out.writeTo(outputStream);
            CommonUtils.logMessage("fileName>>>>" + encodeFileBase64(fileName));
            String smallPic = encodeFileBase64(fileName);
            ImageBean imageBean = new ImageBean();
            // thumpic keeps the original path for display, while smallPic holds the compressed
            // copy read back from disk.
            imageBean.setThumpic(path);
            imageBean.setSmallPic(smallPic);
            imageList.add(imageBean);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every click needs a network connection, so nothing starts while offline.
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        switch (v.getId()) {
            case R.id.btnSave:
                if (!CommonUtils.isNetworkConnected()) {
                    CommonUtils.showToast(R.string.not_network);
                    return;
                }

                submitComment();
                break;
        }
    }

    /**
     * 删除图片
     *
     * @param image
     */
    @Override
    public void onDelete(ImageBean image) {
        imageList.remove(image);
    }

    private void submitComment() {
        // Disabled so the review cannot be sent twice while the request is pending. Both response
        // listeners enable it again.
        saveButton.setEnabled(false);
        JSONObject obj = new JSONObject();
        JSONArray imageListObj = new JSONArray();
        try {
            for (int i = 0; i < imageList.size(); i++) {
                JSONObject imageObj = new JSONObject();
                // Every image is sent with the type jpg, including small files that were encoded
                // without being re-encoded.
                imageObj.put("imagefile", imageList.get(i).getSmallPic());
                imageObj.put("imagefiletype", "jpg");
                imageListObj.put(imageObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Ratings are put as floats such as 4.5, and the image array goes in as a nested JSON
            // array.
            obj.put("reviewcontent", reviewContent.getText().toString() + "");
            obj.put("bookingId", bookingId);
            obj.put("hotelId", hotelId);
            obj.put("locMark", locMark);
            obj.put("serviceMark", serviceMark);
            obj.put("equipmentMark", equipmentMark);
            obj.put("healthMark", healthMark);
            obj.put("commentimageList", imageListObj);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommonUtils.logMessage(obj.toString() + "");
        ProgressHelper.showProgress(activity);
        // 提交评论
        JsonObjectRequest request = new JsonObjectRequest("https://api.example/api/hotel/savecomment", obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ProgressHelper.dismissProgress();
                        saveButton.setEnabled(true);
                        if (response != null) {
                            CommonUtils.logMessage("返回结果：" + response.toString());
                            ResultData resultData = JsonParser.fromJson(response.toString(), ResultData.class);
                            // On success the screen closes; the server message is shown as a toast
                            // whether or not it succeeded.
                            if (resultData.isSuccess()) {
                                finish();
                            }
                            CommonUtils.showToast(resultData.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                saveButton.setEnabled(true);
                ProgressHelper.dismissProgress();
                if (error != null && error.networkResponse != null) {
                    // A 401 status only starts a token refresh; the review is not resent, so the
                    // user must press save again.
                    if (error.networkResponse.statusCode == 401) { //token过期或无效
                        TokenRefresher.refreshToken(activity);
                    } else {
                        CommonUtils.showToast(R.string.data_fail);
                    }
                } else {
                    CommonUtils.showToast(R.string.data_fail);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The access token is read when Volley builds the request, so a refreshed token is
                // used on the next submit.
                params.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return params;
            }
        };

        // With the retry count at 0, Volley sends the request only once.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));
        MyApplication.getApp().addToRequestQueue(request, 0);
    }
}
