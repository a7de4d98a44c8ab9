/*
 * Resizes, clips and re-orients image files and writes the result as a JPEG at quality 70 through
 * saveImageToJPG. The width-and-height scaleImage decodes, scales and applies the Exif rotation.
 * The scale-factor and longest-side overloads read only the source's bounds and pass computed
 * sizes to it. The clipping overload runs its own subsampled decode, crop, scale and rotation. The
 * scaleImageToShare pair return small bitmaps to the caller instead of writing files, and the
 * file-writing methods recycle intermediate bitmaps as they go and again in finally.
 */
package com.tortetor.card360.Util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.ralvevex.android.util.SSLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * 画像ユーティリティ
 *
 */
public class ImageUtil {
    /**
     * 画像を拡大・縮小処理します。（ExifInterface.TAG_ORIENTATIONを判定して、処理します。）
     * @param srcImageFilePath          拡大・縮小対象の画像ファイル
     * @param destImageFilePath         処理後の画像ファイル（結果を保存するファイル）
     * @param toHeight                  出力画像の縦方向ピクセル数
     * @param toWidth                   出力画像の横方向ピクセル数
     * @throws java.io.IOException
     */
    public static void scaleImage(String srcImageFilePath, String destImageFilePath, int toWidth, int toHeight)
            throws IOException {
        // The three references let the finally block recycle whatever is still held; each one is
        // set to null after an early recycle so the finally block does not touch it again.
        Bitmap srcImg = null;
        Bitmap rotatedImg = null;
        Bitmap destImg = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            try {
                // The field is looked up by reflection, so where the platform's Options has no
                // public inNativeAlloc, getField throws and the empty catch lets decoding go on
                // without it.
                Field f = BitmapFactory.Options.class.getField("inNativeAlloc");
                f.setBoolean(options, true);
            }
            catch (Exception e) {
            }
            srcImg = BitmapFactory.decodeFile(srcImageFilePath, options);
            // A scaled copy is made only when the size differs. When the source already matches,
            // destImg stays null and the branches below use srcImg directly.
            if(srcImg.getHeight()!=toHeight || srcImg.getWidth()!=toWidth) {
                destImg=Bitmap.createScaledBitmap(srcImg, toWidth, toHeight, true);
                srcImg.recycle();
                srcImg=null;
                SSLog.d("destImg========", "destImg=====is createScaledBitmap");
            }
            
            // Orientation is read from the source file, because the decoded bitmap carries no Exif
            // data.
            ExifInterface ei = new ExifInterface(srcImageFilePath);
            int rotate = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                            ExifInterface.ORIENTATION_NORMAL);
            // Any orientation other than these three, such as a mirrored one or a missing tag read
            // as NORMAL, leaves 0 and is saved unrotated.
            int rotateDegree = 0;
            if (rotate == ExifInterface.ORIENTATION_ROTATE_90) {
                // 向きが右に９０度回転ロケーションファイル
                rotateDegree = 90;
            }
            else if (rotate == ExifInterface.ORIENTATION_ROTATE_180) {
                // 向きが１８０度回転ロケーションファイル
                rotateDegree = 180;
            }
            else if (rotate == ExifInterface.ORIENTATION_ROTATE_270) {
                // 向きが左に９０度回転ロケーションファイル
                rotateDegree = 270;
            }
            // Whichever bitmap survived the scaling step is saved: destImg if scaling ran, srcImg
            // otherwise.
            if(rotateDegree==0){
            	if(destImg!=null){
            		saveImageToJPG(destImg, destImageFilePath, 70);
                	destImg.recycle();
                	destImg=null;
            	}else{
            		saveImageToJPG(srcImg, destImageFilePath, 70);
                	srcImg.recycle();
                	srcImg=null;
            	}
            } else {
            	// Rotation comes after scaling, so for 90 or 270 degrees the saved file has its
            	// sides swapped: toWidth 800 and toHeight 600 with ROTATE_90 gives a 600x800 JPEG.
            	Matrix matrix = new Matrix();
            	matrix.preRotate(rotateDegree);
            	if(destImg!=null){
					rotatedImg = Bitmap.createBitmap(destImg, 0,
							0, destImg.getWidth(), destImg.getHeight(),
							matrix, true);
            		destImg.recycle();
                	destImg=null;
            	}else{
            		rotatedImg = Bitmap.createBitmap(srcImg, 0,
		                                                                 0, srcImg.getWidth(), srcImg.getHeight(),
		                                                                 matrix, true);
                	srcImg.recycle();
                	srcImg=null;
            	}
            	
            	saveImageToJPG(rotatedImg, destImageFilePath, 70);
                rotatedImg.recycle();
                rotatedImg=null;
            }
        }
        finally {
            // A reference already set to null makes recycle throw a NullPointerException, which
            // the empty catch absorbs; this is how bitmaps already freed above are passed over.
            try {
                srcImg.recycle();
            }
            catch (Exception failed) {
            }
            try {
            	destImg.recycle();
            }
            catch (Exception e) {
            }
            try {
                rotatedImg.recycle();
            }
            catch (Exception e) {
            }
        }
    }
	/**
	 * 画像を拡大・縮小処理します。
	 * @param srcImageFilePath          拡大・縮小対象の画像ファイル
	 * @param destImageFilePath         処理後の画像ファイル（結果を保存するファイル）
	 * @param scale						出力画像/入力画像のPixel数の比例
	 * @throws java.io.IOException
	 */
	public static void scaleImage(String srcImageFilePath, String destImageFilePath, float scale)
	throws IOException {
		BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
	    bmpOpts.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(srcImageFilePath, bmpOpts);
	    
	    // Only the bounds are decoded, so no pixel memory is used here. For example, 2000x1500
	    // with scale 0.5 gives 1000x750, with the fractions truncated by the int casts.
	    float originalW = bmpOpts.outWidth;
	    float originalH = bmpOpts.outHeight;
	    int dstWidth = (int)(originalW * scale);
	    int dstHeight = (int)(originalH * scale);
	    scaleImage(srcImageFilePath, destImageFilePath, dstWidth, dstHeight);
	}
	/**
	 * 画像を拡大・縮小処理します。
	 * @param srcImageFilePath          拡大・縮小対象の画像ファイル
	 * @param destImageFilePath         処理後の画像ファイル（結果を保存するファイル）
	 * @param maxWidthOrHeight			出力画像の縦か横方向のピクセル数
	 * @throws java.io.IOException
	 */
	public static void scaleImage(String srcImageFilePath, String destImageFilePath, int maxWidthOrHeight)
	throws IOException {
		BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
	    bmpOpts.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(srcImageFilePath, bmpOpts);
	    
	    float originalW = bmpOpts.outWidth;
	    float originalH = bmpOpts.outHeight;
	    
	    float scale = 0;
	    boolean isNeedScale = true;
	    // The longer side sets the factor; a square image takes the width branch. For example,
	    // 4000x3000 with max 1000 gives scale 0.25 and 1000x750.
	    if (originalW >= originalH) {
	       if (originalW < maxWidthOrHeight) {
	    	   isNeedScale = false;
	       } else {
	    	   scale = maxWidthOrHeight / originalW;
	       }
	    } else {
	    	if (originalH < maxWidthOrHeight) {
	    		isNeedScale = false;
	    	} else {
	    		scale = maxWidthOrHeight / originalH;
	    	}
	    }
	    // A longer side exactly equal to the maximum still goes through scaleImage with scale 1,
	    // which re-encodes the file as JPEG at its own size.
	    if (isNeedScale) {
		    int dstWidth = (int)(originalW * scale);
		    int dstHeight = (int)(originalH * scale);
		    scaleImage(srcImageFilePath, destImageFilePath, dstWidth, dstHeight);
	    } else {
	    	// With no scaling needed, the source file is moved rather than copied, so it no longer
	    	// exists at srcImageFilePath; renameTo's boolean result is not checked, and no Exif
	    	// rotation is applied.
	    	File srcImgFile = new File(srcImageFilePath);
	    	srcImgFile.renameTo(new File(destImageFilePath));
	    }
	}
	/**
	 * 画像の指定された場所をクリップして、出力画像のピクセルサイズの拡大・縮小処理します。
	 * @param srcImageFilePath          拡大・縮小対象の画像ファイル
	 * @param destImageFilePath         処理後の画像ファイル（結果を保存するファイル）
	 * @param toWidth                   出力画像の横方向ピクセル数
	 * @param toHeight                  出力画像の縦方向ピクセル数
	 * @param clipX						クリップ開始位置の横Pixel座標
	 * @param clipY						クリップ開始位置の縦Pixel座標
	 * @param clipWidth					クリップされた内容の横方向Pixelサイズ
	 * @param clipHeight				クリップされた内容の縦方向Pixelサイズ
	 * @throws java.io.IOException
	 */
    public static void scaleImage(String srcImageFilePath, String destImageFilePath, int toWidth, int toHeight
    		, int clipX, int clipY, int clipWidth, int clipHeight)
    throws IOException {
        Bitmap srcImg = null;
        Bitmap rotatedImg = null;
        Bitmap destImg = null;
        try {
            BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
            bmpOpts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(srcImageFilePath, bmpOpts);

            float originalW = bmpOpts.outWidth;
            float originalH = bmpOpts.outHeight;

            // The sample rate is the shorter source side divided by its matching target. For
            // example, 4000x3000 to 500x300 uses 3000 / 300 = 10. A source smaller than the target
            // gives 0, which the decoder treats as no subsampling.
            int rate;
            if (originalW <= originalH) {
                rate = (int) Math.floor(originalW / toWidth);
            }
            else {
                rate = (int) Math.floor(originalH / toHeight);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inSampleSize = rate;
            try {
                Field f = BitmapFactory.Options.class.getField("inNativeAlloc");
                f.setBoolean(options, true);
            }
            catch (Exception e) {
            }
            srcImg = BitmapFactory.decodeFile(srcImageFilePath, options);

            // The clip is given in the original's pixels: it is mapped onto the sampled bitmap,
            // which the decoder makes 1/inSampleSize (rounded down to a power of two) as large.
            double multiple = srcImg.getWidth() / (double) originalW;
            // Width and height are truncated while the origin is rounded, so the clip can lose a
            // pixel at either end before the bounds checks below.
            clipWidth = (int)(clipWidth * multiple);
            clipHeight = (int)(clipHeight * multiple);
            // clipX and clipY are scaled by multiple: with multiple 0.25, clipX 1000 becomes 250.
            clipX = (int)Math.round(clipX * multiple);
            clipY = (int)Math.round(clipY * multiple);
            // The clip is shrunk to end at the bitmap's edge, because createBitmap rejects a
            // region past it. For example, with a sampled width of 500 and clipX 400, a clipWidth
            // of 150 becomes 100.
            if (clipWidth > srcImg.getWidth() - clipX) {
                clipWidth = srcImg.getWidth() - clipX;
            }
            if (clipHeight > srcImg.getHeight() - clipY) {
            	clipHeight = srcImg.getHeight() - clipY;
            }

            Bitmap clipImg = Bitmap.createBitmap(srcImg, clipX
                    						, clipY
                                            , clipWidth, clipHeight);
            // A clip of the whole bitmap is the bitmap itself, and so is a scaling to its own
            // size: a bitmap is recycled only when the next one is not the same.
            if (clipImg != srcImg) {
                srcImg.recycle();
            }
            srcImg = null;
            // The clip is stretched to exactly toWidth x toHeight, so its aspect ratio is not
            // kept.
            destImg = Bitmap.createScaledBitmap(clipImg, toWidth, toHeight, true);
            if (clipImg != destImg) {
                clipImg.recycle();
            }
            ExifInterface ei = new ExifInterface(srcImageFilePath);
            int rotate = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                            ExifInterface.ORIENTATION_NORMAL);
            int rotateDegree = 0;
            if (rotate == ExifInterface.ORIENTATION_ROTATE_90) {
                rotateDegree = 90;
            }
            else if (rotate == ExifInterface.ORIENTATION_ROTATE_180) {
                rotateDegree = 180;
            }
            else if (rotate == ExifInterface.ORIENTATION_ROTATE_270) {
                rotateDegree = 270;
            }

            // Here destImg and rotatedImg are recycled only in the finally block; srcImg is
            // already null there.
            if(rotateDegree==0){
            	saveImageToJPG(destImg, destImageFilePath, 70);
            } else {
            	Matrix matrix = new Matrix();
            	matrix.preRotate(rotateDegree);
            	rotatedImg = Bitmap.createBitmap(destImg, 0,
		                                                                 0, destImg.getWidth(), destImg.getHeight(),
		                                                                 matrix, true);
                saveImageToJPG(rotatedImg, destImageFilePath, 70);
            }
        }
        finally {
            try {
                srcImg.recycle();
            }
            catch (Exception failed) {
            }
            try {
                rotatedImg.recycle();
            }
            catch (Exception e) {
            }
            try {
            	destImg.recycle();
            }
            catch (Exception e) {
            }
        }
    }
/**
 * 画像を縮小して読み込みます。
 * @param srcImageFilePath     画像ファイルのパス
 * @param scaleFlag            未使用
 * @return 縮小して読み込んだ画像（失敗時はnull）
 */
	public static Bitmap scaleImageToShare(String srcImageFilePath, boolean scaleFlag) {
		try {
			int newWidth = 150;
			int newHeight = 150;
			Bitmap destImg = null;
			if (false) {
				destImg = BitmapFactory.decodeFile(srcImageFilePath);
				return destImg;
			}
			BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
			bmpOpts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(srcImageFilePath, bmpOpts);

			float originalW = bmpOpts.outWidth;
			float originalH = bmpOpts.outHeight;
			// An image with either side at or below 150 is decoded at full size, without
			// subsampling.
			if (originalW <= newWidth || originalH <= newHeight) {
				destImg = BitmapFactory.decodeFile(srcImageFilePath);
				return destImg;
			}
			// Rounding up keeps the shorter side near or below 150. For example, 1200x900 gives
			// ceil(900 / 150) = 6, which the decoder may round down to a power of two, giving 4
			// and a 300x225 bitmap.
			int rate;
			if (originalW <= originalH) {
				rate = (int) Math.ceil(originalW / newWidth);
			} else {
				rate = (int) Math.ceil(originalH / newHeight);
			}

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inSampleSize = rate;
			try {
				Field f = BitmapFactory.Options.class.getField("inNativeAlloc");
				f.setBoolean(options, true);
			} catch (final Exception e) {
			}
			destImg = BitmapFactory.decodeFile(srcImageFilePath, options);

			return destImg;

		} catch (Exception e) {
			SSLog.e("ImageUtil", "Bitmap", e);
		}
		return null;

	}
	/**
	 * 短い辺を150ピクセルとした大きさで、画像の左上部分を切り出します。
	 * @param srcImg     画像ファイルのビットマップ
	 * @param scaleFlag  未使用
	 * @return 切り出した画像（失敗時はnull）
	 */
	public static Bitmap scaleImageToShare(Bitmap srcImg, boolean scaleFlag) {
		try {
			float originalW = srcImg.getWidth();
			float originalH = srcImg.getHeight();
			int newWidth = 150;
			int newHeight = 150;
			double multiple;
			// Only the crop size is computed from the scaling; the pixels are not resized. For
			// example, a 600x900 bitmap gives multiple 0.25 and newHeight 225, so the top-left
			// 150x225 pixels of the original are returned.
			if (originalW <= originalH) {
				multiple = newWidth / originalW;
				newHeight = (int)(originalH * multiple);
			}
			else {
				multiple = newHeight / originalH;
				newWidth = (int)(originalW * multiple);
			}

			// The caller's bitmap is not recycled here, so it stays owned by the caller. A bitmap
			// whose shorter side is under 150 makes createBitmap throw, and the catch returns
			// null.
			srcImg = Bitmap.createBitmap(srcImg, 0
					                                   , 0
										                             , newWidth, newHeight);
			return srcImg;
		} catch (Exception e) {
			SSLog.e("ImageUtil", "Bitmap", e);
		}
		return null;
	}
    /**
     * Bitmapのデータをデバイス中の指定パスに保存します。
     * @param bitmap            ビットマップ
     * @param outputPath        保存先パス
     * @param jpegQuality       JPEGの品質レベル percentage of image quality (0-100)
     * @throws FileNotFoundException
     */
    public static void saveImageToJPG(Bitmap bitmap, String outputPath, int jpegQuality) throws FileNotFoundException {
        FileOutputStream fos = null;
        try {
            // A path that cannot be opened throws FileNotFoundException out to the caller; fos is
            // then still null, and the close in finally throws into its empty catch.
            fos = new FileOutputStream(outputPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fos);
            SSLog.d("outputPath ======", "outputPath ======success");
        }
        finally {
            try {
                fos.close();
            }
            catch (Exception e) {
            }
        }
    }
}
