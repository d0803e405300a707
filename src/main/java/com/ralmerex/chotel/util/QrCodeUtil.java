/*
 * Renders text as a QR code bitmap with ZXing, either plain with a chosen white border or with a
 * logo painted over its centre, and can write a bitmap as a JPEG into DCIM/JY on external storage.
 * Both encoders request a 600 by 600 bit matrix from the width and height fields, and they turn
 * each set bit into an opaque black pixel and each clear bit into white. The plain path crops the
 * matrix to its drawn area and pads it again through addMargin before drawing.
 */
package com.ralmerex.chotel.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class QrCodeUtil {
	private int width = 600;
	private int height = 600;

	/**
	 * 生成不带图标的二维码
	 * 
	 * @param content 要编码的字符串
	 * @param margin 二维码边缘空白区域
	 * @return 二维码Bitmap对象，无内容返回null
	 */
	@SuppressWarnings("deprecation")
	public Bitmap createQrCode(String content, int margin) {
		if(content == null || "".equals(content) || content.length() < 1) {
			return null;
		}
		Bitmap bm = null;
		try {
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
			
			// The encoder adds its own quiet zone; addMargin replaces it with exactly margin cells
			// on each side, so the bitmap size follows the code's drawn area, not the 600 fields.
			matrix = addMargin(matrix, margin);

			// These locals shadow the fields and hold the padded matrix size, which sizes both the
			// pixel array and the bitmap.
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			
			CommonUtils.logMessage(">>>"+width);
			CommonUtils.logMessage(">>>"+height);
			int[] pixels = new int[width * height];
			for(int y = 0; y < height; y++) {
				for(int x = 0; x < width; x++) {
					if(matrix.get(x, y)) {
						pixels[y * width + x] = 0xff000000;
					} else {
						pixels[y * width + x] = 0xffffffff;
					}
				}
			}

			bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bm.setPixels(pixels, 0, width, 0, 0, width, height);
		} catch(WriterException e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * 添加白色空边框
	 * 
	 * @param matrix 画布
	 * @param margin 边框厚度
	 * @return 新的画布
	 */
	private BitMatrix addMargin(BitMatrix matrix, int margin) {
		int resWidth = margin * 2;
		int resHeight = margin * 2;
		int resLeft = 0;
		int resTop = 0;
		// getEnclosingRectangle gives the left, top, width and height of the set bits. With rec =
		// {40, 40, 520, 520} and margin 10, the result is a 540 by 540 matrix whose cell (10, 10)
		// copies source cell (40, 40).
		int[] rec = matrix.getEnclosingRectangle();
		resWidth += rec[2];
		resHeight += rec[3];
		BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
		resMatrix.clear();
		for(int i = margin; i < resWidth - margin; i++) {
			for(int j = margin; j < resHeight - margin; j++) {
				if(matrix.get(i - resLeft - margin + rec[0], j - resTop - margin + rec[1])) {
					resMatrix.set(i, j);
				}
			}
		}
		return resMatrix;
	}

	/**
	 * 生成带Logo的二维码
	 * 
	 * @param text 要编码的字符串
	 * @param logoBmp Logo图标
	 * @return 二维码Bitmap对象
	 * @throws WriterException
	 */
	public Bitmap createQrCodeWithLogo(String text, Bitmap logoBmp) throws WriterException {
		ImageUtil imageUtil = new ImageUtil();
		logoBmp = imageUtil.scaleBitmap(logoBmp, 80);

		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		// High error correction lets the code still decode while its centre is covered by the
		// logo.
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); // 容错级别
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 设置编码

		BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);

		int width = matrix.getWidth(); // 位矩阵宽度
		int height = matrix.getHeight(); // 位矩阵高度
		int halfW = width / 2;
		int halfH = height / 2;

		int[] pixels = new int[width * height];

		for(int y = 0; y < height; y++) {
			for(int x = 0; x < width; x++) {
				// Pixels strictly within 80 of the centre on both axes form a 159 by 159 window,
				// and each takes the logo pixel at offsets 1 to 159; with a matrix 600 wide, x
				// runs from 221 to 379.
				if(x > halfW - 80 && x < halfW + 80 && y > halfH - 80 && y < halfH + 80) {
					pixels[y * width + x] = logoBmp.getPixel(x - halfW + 80, y - halfH + 80);
				} else {
					if(matrix.get(x, y)) {
						pixels[y * width + x] = 0xff000000;
					} else {
						pixels[y * width + x] = 0xffffffff;
					}
				}
			}
		}
		
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
	
	public void saveToGallery(Context context, Bitmap bitmap) {
		// 首先保存图片  
        File appDir = new File(Environment.getExternalStorageDirectory(), "DCIM/JY");  
        if (!appDir.exists()) {  
            appDir.mkdir();  
        }  
        String fileName = System.currentTimeMillis() + ".jpg";  
        File file = new File(appDir, fileName);  
        FileOutputStream fos = null;  
        try {  
          fos = new FileOutputStream(file);  
        } catch (FileNotFoundException e) {  
          e.printStackTrace();  
          CommonUtils.showToast("二维码保存失败！");
          return;
        }  
        // The image is compressed as JPEG at quality 100 into fos, and flush and close then finish
        // the file before the media scanner broadcast makes it visible in the gallery.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);  
        try {  
          fos.flush();  
        } catch (IOException e) {  
          e.printStackTrace();  
        }  
        try {  
          fos.close();  
          // 其次把文件插入到系统图库  
          context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
          CommonUtils.showToast("二维码已保存至"+appDir.getAbsolutePath()+"文件夹");
        } catch (IOException e) {  
          e.printStackTrace();  
        }
	}
}
