/*
 * Displays the image whose content Uri arrives in the ImageURI extra, first scaled to fit the
 * screen and then resized with the zoom controls. The original bitmap stays in bmp, and every
 * resize, initial or zoomed, builds a new bitmap from it using the shared scaleWidth and
 * scaleHeight, so repeated zooming does not compound resampling loss. nZoomInClick counts net
 * zoom-in steps to cap enlargement.
 */
package com.example.ehomeandroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.io.FileNotFoundException;
import java.io.IOException;

public class BrowPhotoActivity extends Activity {

	int nScreenWidth,nScreenHeight;
	float nScreenScale;
	
	String strImageURI;
	
	private Bitmap bmp;
	
	ImageView imgPhoto;
	private ZoomControls zoomPhoto;

	private float scaleWidth = 1;
	private float scaleHeight = 1;
	/**
	 * Zoom in increments this count and zoom out decrements it, so it can go below zero; the cap
	 * of ten applies to the net count measured from the fit scale.
	 */
	int nZoomInClick;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browphoto);
	
		Bundle bundle = this.getIntent().getExtras();
		strImageURI = bundle.getString("ImageURI");
		
		nZoomInClick = 0;
		
		DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        nScreenWidth = dm.widthPixels;  
        nScreenHeight= dm.heightPixels; 
        nScreenScale = dm.density;
        
        final TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText("浏览图片");
		
		imgPhoto = (ImageView)findViewById(R.id.imagePhoto);
		try {
			bmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse(strImageURI));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A Uri that could not be read leaves bmp null, and the activity then closes at once
		// instead of showing nothing.
		if (bmp == null) {
			finish();
			return;
		}
		
		//获取原图片宽高
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();
		
		float nScale;
		// Reserves 120 dp of the screen height (120 times density, in pixels); a tall image is
		// fitted to the remaining height, and any other image is fitted to the width. Example: a
		// 1080x1920 screen at density 3 leaves 1560 px, so a 1000x2000 image gets 1560/2000 =
		// 0.78, while an 800x600 image gets 1080/800 = 1.35.
		if(bmpHeight >= nScreenHeight - 120 * nScreenScale)
			nScale = (nScreenHeight - 120 * nScreenScale) / bmpHeight;
		else
			nScale = (float)nScreenWidth / bmpWidth; 
		// Seeding the zoom factors with the fit scale makes each zoom step relative to the fitted
		// view rather than to the original size.
		scaleWidth = nScale;
		scaleHeight = nScale;
		
		Matrix matrix =new Matrix();
		matrix.postScale(nScale, nScale);
		
		// 得到新的图片   
		Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth,  bmpHeight, matrix, true);
		
		imgPhoto.setImageBitmap(resizeBmp);
		
		zoomPhoto = (ZoomControls)findViewById(R.id.zoomControlsPhoto);
		zoomPhoto.setIsZoomInEnabled(true);
		zoomPhoto.setIsZoomOutEnabled(true);
		
		zoomPhoto.setOnZoomInClickListener(new View.OnClickListener() {  
	          
	        @Override  
	        public void onClick(View v) {  
	        	// Allows at most 10 net zoom-in steps, about 2.59x the fitted size (1.1^10).
	        	if(nZoomInClick <10)
	        	{
		        	nZoomInClick++;
		        	
		        	//获取原图片宽高
		    		int bmpWidth = bmp.getWidth();
		    		int bmpHeight = bmp.getHeight();
		    		
		    		// The zoom factors start from the fit scale, so each click enlarges the
		    		// fitted view by 1.1x.
		    		scaleWidth *= 1.1;
		    		scaleHeight *= 1.1;
		    		
		    		Matrix matrix =new Matrix();
		    		matrix.postScale(scaleWidth, scaleHeight);
		    		// 得到新的图片   
		    		Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, matrix, true);
		    		
		    		imgPhoto.setImageBitmap(resizeBmp);
	        	}
	
	        }  

	    });
		
		zoomPhoto.setOnZoomOutClickListener(new View.OnClickListener() {  
	          
	        @Override  
	        public void onClick(View v) {  
	        	// Refuses any step that would shrink either side below one pixel. For example, a
	        	// 100 px wide image at scale 0.011 gives 100 x 0.011 x 0.9 = 0.99, so nothing
	        	// changes and the counter is left alone.
	        	if (bmp.getWidth() * scaleWidth * 0.9 < 1 || bmp.getHeight() * scaleHeight * 0.9 < 1)
	        		return;
	        	nZoomInClick--;
	        	
	        	//获取原图片宽高
	    		int bmpWidth = bmp.getWidth();
	    		int bmpHeight = bmp.getHeight();
	    		
	    		scaleWidth *= 0.9;
	    		scaleHeight *= 0.9;
	    		
	    		Matrix matrix =new Matrix();
	    		matrix.postScale(scaleWidth, scaleHeight);
	    		// 得到新的图片   
	    		Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth,  bmpHeight, matrix, true);
	    		
	    		imgPhoto.setImageBitmap(resizeBmp);
	        }  

	    }); 
		
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				BrowPhotoActivity.this.finish();
			}
		});		
	}	

}
