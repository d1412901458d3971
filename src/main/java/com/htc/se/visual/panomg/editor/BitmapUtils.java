/*
 * Decodes image files into bitmaps, crops, mirrors or rotates them, and either fits the result to
 * a fixed display height or writes it back over the same file as PNG. Crop methods take a
 * selection measured on a smaller preview bitmap and map it onto the full-size decoded file by the
 * width and height ratios between the two. Display scaling goes through createScaledBitmap, which
 * reads its target height and the gallery margins from resources. Intermediate bitmaps are
 * recycled once a distinct result exists.
 */
package com.htc.se.visual.panomg.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.htc.se.visual.panomg.R;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {

    /**
     * Decodes the file at full size and passes it to createScaledBitmap; returns null when the
     * file can't be decoded.
     */
    public static Bitmap thumbBitmap(Context cxt, boolean rotateAsNeeded,String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = BitmapFactory.decodeFile(filePath);
        if(bmp==null)return null;
        return createScaledBitmap(cxt, bmp);
    } 

    /**
     * Scales to the resource height and lets the width follow the aspect ratio; only when that
     * width exceeds three times the height is it capped at the available screen width, with the
     * height recomputed. Example: h 300 and a 4000x1000 image give ratio 4 and w 1200 > 900, so
     * with a 1000 limit w becomes 1000 and h 250. The input is recycled when a different bitmap
     * comes back, so callers must not use it afterwards.
     */
    public static Bitmap createScaledBitmap(Context cxt, Bitmap bitmap) {
        int h = cxt.getResources().getDimensionPixelSize(R.dimen.edit_image_height);
        float aspectRatio = (float)bitmap.getWidth()/bitmap.getHeight();

        int w = (int)(h*aspectRatio);

        int maxW = acceptableWidth(cxt, w);

        if(w>(h*3)){
            w = maxW;
            h = (int)(w/aspectRatio);
        }
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        if(bitmap!=scaledBitmap)bitmap.recycle();
        return scaledBitmap ;
    }

    /**
     * Returns the screen width minus the left and right gallery item margins; the w argument does
     * not change the result.
     */
    private static int acceptableWidth(Context cxt, int w) {
        int wScreen;
        int lMargin;
        int rMargin;
        DisplayMetrics dm = cxt.getResources().getDisplayMetrics();
        wScreen = dm.widthPixels;
        lMargin = cxt.getResources().getDimensionPixelSize(R.dimen.gallery_item_leftMargin);
        rMargin = cxt.getResources().getDimensionPixelSize(R.dimen.gallery_item_rightMargin);
        return wScreen - lMargin - rMargin;
    }

    /**
     * Multiplies each selection value by the file-to-preview ratio on its axis. Example: a
     * 4000-wide file shown 1000 wide gives xRatio 4, so startX 50 and width 200 become 200 and
     * 800. A mapped width or height under 10 pixels shows an error toast and returns null;
     * otherwise the crop is scaled for display.
     */
    public static Bitmap cropBitmap(Context cxt, Bitmap bitmap, String filePath,
            int startX, int startY, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = BitmapFactory.decodeFile(filePath);
        if(bmp==null)return null;
        int wOriginalBmp = bmp.getWidth();
        int hOriginalBmp = bmp.getHeight();
        int wCropBmp = bitmap.getWidth();
        int hCropBmp = bitmap.getHeight();

        float xRatio = ((float) wOriginalBmp) / ((float)wCropBmp);
        float yRatio = ((float) hOriginalBmp) / ((float)hCropBmp);
        int new_startX = (int) ((startX) * xRatio);
        int new_startY = (int) ((startY) * yRatio);
        int new_width = (int) (width * xRatio);
        int new_height = (int) (height * yRatio);
        if(new_width<10||new_height<10){
            String mSelectToast = cxt.getResources().getString(R.string.bitmap_error_text);
            Toast.makeText(cxt, mSelectToast, Toast.LENGTH_SHORT).show();
            return null;
        }
        Bitmap retBitmap = Bitmap.createBitmap(bmp, new_startX,new_startY, 
                new_width, new_height);

        // A crop of the whole image can be bmp itself, which then must not be recycled.
        if(retBitmap!=bmp)bmp.recycle();
        return createScaledBitmap(cxt, retBitmap);
    }


    /**
     * Crops with the same preview-to-file mapping as cropBitmap, then overwrites the file with the
     * crop as PNG. Returns false when the file can't be decoded, no preview bitmap is given, or
     * writing throws; there is no minimum size check here. Both bitmaps are recycled in finally
     * whether or not the write succeeds.
     */
    public static boolean saveScaledPicture(String filepath, Bitmap bitmap, int startX,
            int startY, int width, int height) {
        File file = new File(filepath);
        boolean bRet = true;
        FileOutputStream out = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = BitmapFactory.decodeFile(filepath);
        if(bmp==null)return false;

        int wOriginalBmp = bmp.getWidth();
        int hOriginalBmp = bmp.getHeight();
        if (null != bitmap) {
            int wCropBmp = bitmap.getWidth();
            int hCropBmp = bitmap.getHeight();

            float xRatio = ((float) wOriginalBmp) / ((float)wCropBmp);
            float yRatio = ((float) hOriginalBmp) / ((float)hCropBmp);
            int new_startX = (int) ((startX) * xRatio);
            int new_startY = (int) ((startY) * yRatio);
            int new_width = (int) (width * xRatio);
            int new_height = (int) (height * yRatio);

            Bitmap retBitmap = Bitmap.createBitmap(bmp, new_startX,new_startY, 
                    new_width, new_height);

            try {
                out = new FileOutputStream(file);
                retBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            } catch (Exception e) {
                bRet = false;
                e.printStackTrace();
            } finally {
                bmp.recycle();
                retBitmap.recycle();
                try {
                    out.close();
                } catch (Throwable ignore) {

                }
            }
        } else {
            bRet = false;
        }
        return bRet;

    }

    /**
     * Writes the horizontally flipped image back over the same file as PNG; returns false if
     * decoding fails or writing throws.
     */
    public static boolean saveReflectedPicture(String filepath) {
        File file = new File(filepath);
        boolean bRet = true;
        FileOutputStream out = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = BitmapFactory.decodeFile(filepath);
        if(bmp!=null){
            //Mirror
            Matrix matrixMirror = new Matrix();
            // Scaling x by -1 mirrors left to right and leaves y unchanged.
            matrixMirror.preScale(-1.0f, 1.0f);
            Bitmap retBitmap = Bitmap.createBitmap(bmp,0, 0, 
                    bmp.getWidth(), bmp.getHeight(), matrixMirror,false);

            try {
                out = new FileOutputStream(file);
                retBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            } catch (Exception e) {
                bRet = false;
                e.printStackTrace();
            } finally {
                recycleBitmap(bmp);
                recycleBitmap(retBitmap);
                try {
                    out.close();
                } catch (Throwable ignore) {

                }
            }
        } else {
            bRet = false;
        }

        return bRet;
    }

    /**
     * Skips null and already recycled bitmaps, so the finally blocks can call it on each bitmap
     * they hold.
     */
    private static void recycleBitmap(Bitmap bitmap){
        if(bitmap!=null && !bitmap.isRecycled()){
            bitmap.recycle();
        }
    }

    /**
     * Rotates by the given degrees and overwrites the file as PNG; a zero rotation or an
     * undecodable file leaves the file untouched. Write errors are only printed, and every path
     * returns null.
     */
    public static Bitmap saveRotatedPicture(Context cxt, String filepath, float rotation) {
        File file = new File(filepath);
        FileOutputStream out = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = BitmapFactory.decodeFile(filepath);
        if(bmp!=null && rotation != 0){
            Matrix m = new Matrix();
            m.postRotate(rotation);
            Bitmap retBitmap = Bitmap.createBitmap(bmp,0, 0, 
                    bmp.getWidth(), bmp.getHeight(), m,true);

            try {
                out = new FileOutputStream(file);
                retBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                recycleBitmap(bmp);
                recycleBitmap(retBitmap);
                try {
                    out.close();
                } catch (Throwable ignore) {

                }
            }
        }

        return null;
    }  

    /**
     * Decodes with ARGB_8888 and returns the bitmap made by createBitmap from it, recycling the
     * decoded one when the two differ; null if decoding fails.
     */
    public static Bitmap makeBitmap(String filepath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = BitmapFactory.decodeFile(filepath, options);
        if(bmp==null)return null;
        Bitmap bitmap = Bitmap.createBitmap(bmp);
        if(bitmap!=bmp)bmp.recycle();

        return bitmap;
    }

    /**
     * Center-crops and scales the decoded file to the target size with ThumbnailUtils, then
     * recycles the full decode if it is not the thumbnail itself.
     */
    public static Bitmap getThumbnail(String imagePath, int targetWidth, int targetHeight) {
        Bitmap source = BitmapFactory.decodeFile(imagePath);
        Bitmap bitmap = ThumbnailUtils.extractThumbnail(source, 
                targetWidth, targetHeight);
        if(bitmap!=source)source.recycle();
        return bitmap;
    }
}
