/*
 * Helpers that size views and bitmaps for image display. The dp/px conversions use the current
 * display density. The size constants are read from dimension resources through
 * QzSportApplication.getContext() when the class first loads, so that context must already be
 * available by then. changView fits a view inside the MAXWIDTH/MAXHEIGHT box for a given
 * width-to-height ratio, with SMALLWIDTH/SMALLHEIGTH as lower bounds. calculateInSampleSize and
 * zoomImg handle decoding and rescaling of bitmaps.
 */
package com.solnonix.qzsport.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;

import com.solnonix.eggplantsport.R;
import com.solnonix.qzsport.QzSportApplication;

public class ImImageViewUtil {

	
	/**
	 * Adding 0.5 before the int cast rounds positive results to the nearest pixel: at density 2.0,
	 * 10.25dp gives 20.5 + 0.5 = 21.0, so 21px.
	 */
	public static int dip2px(float dpValue) { 
		final float scale =  QzSportApplication.getContext().getResources().getDisplayMetrics().density; 
		return (int) (dpValue * scale + 0.5f); 
    }
	
	/**
	 * Inverse of dip2px with the same rounding: at density 3.0, 100px gives 33.33 + 0.5, which
	 * truncates to 33dp.
	 */
	public static int px2dip(float pxValue) { 
		final float scale = QzSportApplication.getContext().getResources().getDisplayMetrics().density; 
		return (int) (pxValue / scale + 0.5f); 
    } 
	

	public static final float GROWSMALLSCALE = 0.15f;
	public static final float WIDESMALLSCALE = 10.5f;
	
	
	/**
	 * Width-to-height ratio of the two-column tiles sized in changImageHall.
	 */
	public static final float HALL_SCALE = 1.5f;
	
	/**
	 * 图片最长宽度
	 */
	public static final int MAXWIDTH = (int)QzSportApplication.getContext().getResources().getDimension(R.dimen.consult_image_max_width);
	
	/**
	 * 图片最长高度
	 */
	public static final int MAXHEIGHT = (int)QzSportApplication.getContext().getResources().getDimension(R.dimen.consult_image_max_height);
	/**
	 * 图片最短宽度
	 */
	
	public static final int SMALLWIDTH =  (int)QzSportApplication.getContext().getResources().getDimension(R.dimen.consult_image_small_width);
	/**
	 * 图片最短高度
	 */
	
	public static final int SMALLHEIGTH =  (int)QzSportApplication.getContext().getResources().getDimension(R.dimen.consult_image_small_height);
	
	/**
	 * imagscale is width divided by height. A ratio of exactly 1.0 takes the upright branch, so
	 * square images get full MAXHEIGHT. A ratio of zero or less changes neither size, but the
	 * params are still set again.
	 */
	public static void changView(View view,float imagscale){
		if(view != null){
			ViewGroup.LayoutParams params = view.getLayoutParams();
			if(1.0f < imagscale){//宽大于长，横图
				params.width = ImImageViewUtil.MAXWIDTH;
				// Example: MAXWIDTH 300 and ratio 3.0 give height 100, which is then raised to
				// SMALLHEIGTH if that is larger.
				int height = (int)((float)ImImageViewUtil.MAXWIDTH/imagscale);
				if(height < ImImageViewUtil.SMALLHEIGTH){
					height = ImImageViewUtil.SMALLHEIGTH;
				}
				params.height = height;
				
			}else if(0.0f <imagscale){
				params.height = ImImageViewUtil.MAXHEIGHT;
				int width = (int)((float)ImImageViewUtil.MAXHEIGHT*imagscale);
				if(width < ImImageViewUtil.SMALLWIDTH){
					width = ImImageViewUtil.SMALLWIDTH;
				}
				params.width = width;
			}
			view.setLayoutParams(params);
			
		}
		
	}
	
	/**
	 * Lays out two tiles per row with three 10dp gaps. With a 1080px screen at density 3: padding
	 * 30, width (1080-90)/2 = 495, height 495/1.5 = 330.
	 */
	public static void changImageHall(Context context,View v){
		int screenWidth = ScreenSize.getScreenWidth(context);
		int padding = dip2px(10);
		int width = (screenWidth-padding*3)/2;
		int height = (int)((float)width/HALL_SCALE);	
		ViewGroup.LayoutParams params = v.getLayoutParams();
		params.width = width;
		params.height = height;
		String size = width + "x" + height;
		v.setLayoutParams(params);	
		// The "widthxheight" tag, for example "495x330", carries the chosen size on the view for
		// later reads.
		v.setTag(size);
	}
	/**
	 * 手动获取图片大小后，根据参数获取合适的图片比例
	 */
	 public static int calculateInSampleSize(BitmapFactory.Options opts, int reqWidth, int reqHeight) {  
		  
	        // A result of 1 means decode at full size. This happens whenever the image already
	        // fits both bounds.
	        int inSampleSize = 1;  
	  
	        final int height = opts.outHeight;  
	        final int width = opts.outWidth;  
	  
	        if (height > reqHeight || width > reqWidth) {  
	  
	            final int heightRatio = Math.round((float) height / (float) reqHeight);  
	            final int widthRatio = Math.round((float) width / (float) reqWidth);  
	  
	            // The larger rounded ratio wins, so both sides fit roughly within the request. For
	            // 4000x3000 against 1000x1000, the ratios are 4 and 3, so the result is 4.
	            // Rounding can return 1 for slightly oversized images, such as 1100/1000.
	            inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;  
	        }  
	        return inSampleSize;  
	    }
		    
		    public static int getImageDefaultBG(){
		    	return R.drawable.bg_im_img;
		    }
		    
		    public static int getImageErrorBG(){
		    	return R.drawable.bg_im_img;
		    }
		    
		    public static int getImageEmpty(){
		    	return R.drawable.bg_im_img;
		    }
	 
	  /**
	   * Width and height are scaled independently, so the aspect ratio is not kept. If the size
	   * already matches, the same bitmap is returned and nothing is recycled.
	   */
	  public static Bitmap zoomImg (Bitmap bm, int newWidth ,int newHeight,boolean isRecycled) {
	        // 获得图片的宽高
	        int width = bm.getWidth();
	        int height = bm.getHeight();
	        if (width != newWidth || height != newHeight) {
	            // 计算缩放比例
	            float scaleWidth = ((float) newWidth) / width;
	            float scaleHeight = ((float) newHeight) / height;
	            // 取得想要缩放的matrix参数
	            Matrix matrix = new Matrix();
	            matrix.postScale(scaleWidth, scaleHeight);
	            // 得到新的图片
	            Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
	                    true);
	            // The source is recycled only when the caller allows it and createBitmap returned
	            // a distinct object. Recycling a bitmap that is also being returned would leave
	            // the caller with an unusable result.
	            if (isRecycled && newbm != bm) {
					bm.recycle();
	            }
	            return newbm;
	        }
	       return bm;
	    }
}
