/*
 * Binds BitmapEntry values to ImageViews, drawing the entry's mask drawable semi-transparently
 * over a mutable copy of the thumbnail. Any other view or data returns false, so SimpleAdapter
 * falls back to its own binding.
 */
package com.gallazo.w_dvp2p_hd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

class ItemViewBinder implements SimpleAdapter.ViewBinder {
	final ListFile listFile;
	
	ItemViewBinder(ListFile listFile) {
		this.listFile = listFile;
	}
	
	public boolean setViewValue(View view, Object data, String adapterText)
    {
        if ((view instanceof ImageView) && ((data instanceof BitmapEntry)))
        {
            ImageView image = (ImageView)view;
            Bitmap bitmap = ((BitmapEntry)data).bitmap;
            // copy gives an ARGB_8888 mutable bitmap that a Canvas can draw on, leaving the source
            // thumbnail as it was.
            Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            mutableBitmap = Bitmap.createBitmap(mutableBitmap);
            Canvas canvas = new Canvas(mutableBitmap);
            Paint paint = new Paint();
            // Alpha 75 out of 255 draws the overlay at about 29% opacity.
            paint.setAlpha(75);
            // overlay icon drawn semi-transparent in the centre, half the thumbnail width wide
            int half = bitmap.getWidth()/4;
            // Example: a 160x120 thumbnail gives half 40 and the rect (40,20)-(120,100), an
            // 80-pixel square centred on the image. Its height follows the width, not the image
            // height.
            Rect r = new Rect(bitmap.getWidth()/2-half, bitmap.getHeight()/2-half, bitmap.getWidth()/2+half, bitmap.getHeight()/2+half);
            // maskId is a drawable resource id, drawn over the thumbnail.
            BitmapDrawable drawable = (BitmapDrawable) listFile.getResources().getDrawable(((BitmapEntry)data).maskId);
            canvas.drawBitmap(drawable.getBitmap(), null, r, paint);
            canvas.save( Canvas.ALL_SAVE_FLAG );
            canvas.restore();
            image.setImageBitmap(mutableBitmap);
            return true;
        }
        
        return false;
    }
}
