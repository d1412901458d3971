package com.htc.se.visual.panomg.editor;

import android.graphics.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.LEGACY)
public class ProbeTest {
  @Test
  public void probe() throws Exception {
    String p = PanEditorActivityTest.makeImage("p.jpg");
    Bitmap d = BitmapFactory.decodeFile(p);
    System.out.println("PROBE dec " + d.getConfig() + " " + d.isMutable() + " " + Integer.toHexString(d.getPixel(5, 5)));
    Matrix m = new Matrix(); m.preScale(-1, 1);
    Bitmap r = Bitmap.createBitmap(d, 0, 0, d.getWidth(), d.getHeight(), m, false);
    System.out.println("PROBE mirror " + r.getConfig() + " " + Integer.toHexString(r.getPixel(5, 5)) + " " + Integer.toHexString(r.getPixel(795, 5)));
    Bitmap c = Bitmap.createBitmap(d, 10, 10, 100, 100);
    System.out.println("PROBE crop " + Integer.toHexString(c.getPixel(5, 5)));
    Bitmap s = Bitmap.createScaledBitmap(d, 400, 200, true);
    System.out.println("PROBE scaled " + Integer.toHexString(s.getPixel(5, 5)));
    Bitmap src = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888); src.eraseColor(Color.RED);
    Bitmap r2 = Bitmap.createBitmap(src, 0, 0, 20, 10, m, false);
    System.out.println("PROBE mirror2 " + Integer.toHexString(r2.getPixel(5, 5)));
    Bitmap dst = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
    Canvas cv = new Canvas(dst); cv.drawBitmap(d, 0, 0, null);
    System.out.println("PROBE canvas " + Integer.toHexString(dst.getPixel(5, 5)));
    Bitmap dst2 = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
    Canvas cv2 = new Canvas(dst2); cv2.drawBitmap(src, m, null);
    Matrix m2 = new Matrix(); m2.setTranslate(20, 0); m2.preScale(-1,1);
    cv2.drawBitmap(src, m2, null);
    for (int k = 0; k < 6; k++) {
      Bitmap t = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
      Canvas q = k < 3 ? new Canvas(t) : new Canvas();
      if (k >= 3) q.setBitmap(t);
      Paint pt = new Paint(); pt.setFilterBitmap(false);
      Paint fp = new Paint(); fp.setFilterBitmap(true);
      if (k == 0) q.drawBitmap(d, null, new RectF(0,0,20,10), fp);
      if (k == 1) q.drawBitmap(d, new Rect(0,0,20,10), new Rect(0,0,20,10), null);
      if (k == 2) { q.setDensity(0); d.setDensity(0); q.drawBitmap(d, new Rect(0,0,20,10), new RectF(0,0,20,10), null); }
      if (k == 3) q.drawBitmap(d, new Rect(0,0,20,10), new RectF(0,0,20,10), pt);
      if (k == 4) { Bitmap e = d.copy(Bitmap.Config.ARGB_8888, false); q.drawBitmap(e, new Rect(0,0,20,10), new RectF(0,0,20,10), null); }
      if (k == 5) { System.out.println("PROBE dens " + q.getDensity() + " " + d.getDensity() + " " + src.getDensity()); q.drawBitmap(d, new Rect(0,0,20,10), new RectF(0,0,40,20), null); }
      System.out.println("PROBE k" + k + " " + Integer.toHexString(t.getPixel(5, 5)) + " " + Integer.toHexString(t.getPixel(15, 5)));
    }
    Matrix r90 = new Matrix(); r90.postRotate(90);
    System.out.println("PROBE rot90f " + Integer.toHexString(Bitmap.createBitmap(d, 0, 0, 800, 400, r90, true).getPixel(5,5)));
    System.out.println("PROBE rot90 " + Integer.toHexString(Bitmap.createBitmap(d, 0, 0, 800, 400, r90, false).getPixel(5,5)));
    System.out.println("PROBE mirf " + Integer.toHexString(Bitmap.createBitmap(d, 0, 0, 800, 400, m, true).getPixel(5,5)));
    Matrix sc = new Matrix(); sc.setScale(0.5f, 0.5f);
    System.out.println("PROBE scf " + Integer.toHexString(Bitmap.createBitmap(d, 0, 0, 800, 400, sc, false).getPixel(5,5)));
    System.out.println("PROBE canvas2 " + Integer.toHexString(dst2.getPixel(5, 5)));
  }
}
