/*
 * Static helpers for saving bitmaps as JPEG files, resolving theme attributes, spinning an image
 * view, tinting drawables and building radio-button drawables. saveBitmapToDir chooses a path
 * under Utils.storageDir and leaves the write to writeBitmapToFile. The theme helpers read the
 * context's current theme, and the tint helpers resolve a color resource through ContextCompat.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UiHelper {

	public static String saveBitmapToDir(Bitmap bitmap, Context ctx, String name){
		File dir = Utils.storageDir;
    	dir.mkdirs();    	

    	if(dir == null){
    		return null;
    	} else{

    		// The file is named after the given name plus ".jpg", and any existing file is deleted
    		// first. The path is returned even if the write then fails, since writeBitmapToFile
    		// only logs errors.
    		String fullPath = dir.getAbsolutePath() + "/" + name + ".jpg";
        	File f = new File(fullPath);
    		if(f.exists()){
    			f.delete();
    		}

    		writeBitmapToFile(bitmap, fullPath);
    		return fullPath;
    	}

	}

	public static void writeBitmapToFile(Bitmap bitmap, String fullPath){		
        FileOutputStream fos = null;
        try {
            // The inner finally closes the stream even when compress throws, and any IOException
            // from opening or closing is logged, not rethrown. Quality 100 is the least lossy JPEG
            // setting.
            try {
                fos = new FileOutputStream(new File(fullPath));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        } catch (IOException e) {
            Log.e("BitmapUtil", "Failed to save bitmap to file " + fullPath, e);
        }
	}
	
	public static Drawable getThemeDrawable(Context ctx, int id){
		TypedArray a = ctx.getTheme().obtainStyledAttributes(new int[] { id });
		// An attribute the theme does not define gives resource id 0.
		int resId = a.getResourceId(0, 0);
		
		Drawable d = ctx.getResources().getDrawable(resId);
		a.recycle();
		return d;
	}
	
	public static int getThemeColor(Context ctx, int id){
		TypedArray a = ctx.getTheme().obtainStyledAttributes(new int[] { id });
		// An attribute the theme does not define gives color 0, which is fully transparent.
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	public static void setSpinning(ImageView iv, boolean flag){
		if(flag){			
			// Rotating from 360 down to 0 about the view's center turns it counter-clockwise, one
			// turn every 5 seconds at constant speed with the linear interpolator, until
			// clearAnimation is called.
			RotateAnimation rotate = new RotateAnimation(360, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(5000);
			rotate.setRepeatCount(Animation.INFINITE);
			rotate.setInterpolator(new LinearInterpolator());
			iv.startAnimation(rotate);
		} else{
			iv.clearAnimation();
		}
	}
	
	public static void tintViewBackground(Context ctx, View v, int colorId){
		Drawable d = v.getBackground();
		tintDrawable(ctx, d, colorId);
	}
	
	public static void tintDrawable(Context ctx, Drawable d, int colorId){
		// Only ShapeDrawable, GradientDrawable and ColorDrawable are tinted, and other drawable
		// types and null are left unchanged. colorId is a color resource id, not a color value.
		if(d instanceof ShapeDrawable) {
		    ((ShapeDrawable)d).getPaint().setColor(ContextCompat.getColor(ctx,colorId));
		}
		else if(d instanceof GradientDrawable) {
		    ((GradientDrawable)d).setColor(ContextCompat.getColor(ctx,colorId));
		}
		else if(d instanceof ColorDrawable){
		    ((ColorDrawable)d).setColor(ContextCompat.getColor(ctx,colorId));
		}
	}
	
	public static int getPageIndicatorColor(Context ctx, boolean isActive) {		
		// Returns a color resource id, not a color. The dark pair is used only when the stored
		// theme is DarkTheme; every other theme gets the light pair.
		if (UserSession.getInstance(ctx).getPreferences().getCurrTheme() == R.style.DarkTheme) {
			return isActive ? R.color.pageIndicatorActiveColorDark : R.color.pageIndicatorInactiveColorDark;
		} else {
			return isActive ? R.color.pageIndicatorActiveColorLight : R.color.pageIndicatorInactiveColorLight;
		}
	}
	
	public static LayerDrawable createRadioDrawable(View anchor, boolean isSelected, int mainColor){
		LayerDrawable mediaRadioDrawable = (LayerDrawable) anchor.getResources().getDrawable(R.drawable.radio_shape_button).mutate();	
		// The outer and inner layers of radio_shape_button must be GradientDrawables, or these
		// casts throw ClassCastException.
		GradientDrawable mediaRadioDrawableOuter = (GradientDrawable) mediaRadioDrawable.findDrawableByLayerId(R.id.outer);
		GradientDrawable mediaRadioDrawableInner = (GradientDrawable) mediaRadioDrawable.findDrawableByLayerId(R.id.inner);

		// Unselected draws a ring; selected fills the inner circle with mainColor. The drawable is
		// mutated first, so these changes reach no other user of the resource.
		mediaRadioDrawableOuter.setStroke(2, mainColor);
		// Stroke widths are in pixels: the outer ring is 2 pixels, and the inner circle gets 1
		// pixel when selected and 2 pixels otherwise.
		if(isSelected){
			mediaRadioDrawableInner.setStroke(1, mainColor);
			mediaRadioDrawableInner.setColor(mainColor);
		} else{
			mediaRadioDrawableInner.setStroke(2, mainColor);
			mediaRadioDrawableInner.setColor(anchor.getResources().getColor(R.color.transparent));
		}
		
		return mediaRadioDrawable;
	}
}
