package com.renrivex.antidepression.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrivex.antidepression.MainActivity;
import com.renrivex.antidepression.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Util {
	

	/**
	 * Returns the questions asset file as an InputStream
	 * @param context
	 * @return
	 * @throws IOException
	 */
	public static InputStream getXMLFile(Context context) throws IOException
	{
		AssetManager am = context.getAssets();
		// The caller owns the returned stream and must close it; a missing asset throws
		// IOException.
		return am.open("questions");
	}
	
	
	/**
	 * Shows a simple toast with the provided message
	 * @param context
	 * @param msg
	 */
	public static void makeToast(Context context, String msg)
	{
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.show();
	}
	
	public static void makeNoInternetToast(Context context)
	{
		makeToast(context, context.getString(R.string.toast_no_internet));
	}
	
	
	/**
	 * Creates a generic info dialog which can be used in several places throughout the app
	 * @param context
	 * @param content
	 * @return
	 */
	public static Dialog createInfoDialog(Context context, String content)
	{
		Spanned styledContent = new Html().format(content);
		// The context must be a FragmentActivity, or this cast throws ClassCastException.
		View v = ((FragmentActivity)context).getLayoutInflater().inflate(R.layout.dialog_info, null);
		// The dialog closes only through the quit button's listener below or the back key.
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(v);
		TextView textView = (TextView) v.findViewById(R.id.content);
		textView.setText(styledContent);
		View quit = v.findViewById(R.id.button_quit);
		quit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
	
	/**
	 * Transforms a timestamp to a "yyyy-mm-dd" date text
	 * @param cal
	 * @param timestamp
	 * @return
	 */
	public static String parseToServerDate(Calendar cal, long timestamp)
	{
		// Mutates the caller's calendar, and the result depends on that calendar's time zone.
		cal.setTimeInMillis(timestamp);
		// Calendar.MONTH is zero-based, so one is added; months and days below 10 get a leading
		// zero, so month 3 and day 7 give "-03-07".
		int mnth = cal.get(Calendar.MONTH)+1;
		String month;
		if (mnth>9)
		{
			month = String.valueOf(mnth);
		}
		else
		{
			month = "0"+String.valueOf(mnth);
		}
		
		int d = cal.get(Calendar.DAY_OF_MONTH);
		String s;
		if (d>9)
			s = String.valueOf(d);
		else
			s = "0"+String.valueOf(d);
			
		String dateText = cal.get(Calendar.YEAR)+"-"+month+"-"+s;
		return dateText;
	}	
	
	public static long getDateTime(long timestamp)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		// Keeps only year, month and day, so the result is local midnight of that day; any two
		// timestamps on the same local day return the same value.
		GregorianCalendar gc = new GregorianCalendar(cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		return gc.getTime().getTime();
	}
	
	/**
	 * Transforms sring date in specified format to timestamp
	 * @param str_date
	 * @param parseString
	 * @return
	 */
	public static long parseFromServerDate(String str_date, String parseString)
	{
		// If parsing fails, the current time at the call is returned instead of throwing, so
		// callers cannot tell a bad string from a real date.
		Date convertedDate = new Date();
		try {
			SimpleDateFormat serverDateFormat = new SimpleDateFormat(parseString);
			convertedDate = serverDateFormat.parse(str_date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return convertedDate.getTime();
	}
	
	/**
	 * Get weither HD version of video or medium version is needed
	 * returns 0 for medium and 1 for HD/large
	 * @param context
	 * @return
	 */
	public static int getVideoSize(Context context)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int size;
		if (dm.widthPixels > dm.heightPixels)
			size = dm.widthPixels;
		else
			size = dm.heightPixels;
		// Uses the longer side so orientation does not matter: 720x1280 and 1280x720 both give 1,
		// while 480x800 gives 0.
		if (size >= 1280)
			return 1; // HD
		else
			return 0; // medium
	}
	
	/**
	 * Generates video thumb file and returns it's path
	 * @param videoPath [String] full path to the video
	 * @return the path, or null when no frame can be decoded
	 * @throws IOException 
	 */
	public static String generateVideoThumb(String videoPath) throws IOException
	{
		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath,
				MediaStore.Video.Thumbnails.MICRO_KIND);
		// Every occurrence of "mp4" in the path is replaced, not only the extension, so
		// "/v/mp4s/a.mp4" becomes "/v/pngs/a.png"; a path without "mp4" maps to itself and the PNG
		// is written over the video file.
		String thumbPath = videoPath.replace("mp4", "png");
		// A video that gives no frame gets no thumbnail.
		if (thumb == null)
			return null;
		File out = new File(thumbPath);
		FileOutputStream fOut = new FileOutputStream(out);
		try {
			thumb.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
		} finally {
			fOut.close();
		}
		return thumbPath;
	}
	
	
	/**
	 * Sets positions of the icons and texts in the header
	 * @param activity
	 * @param header
	 * @param title
	 * @param leftClick
	 * @param rightClick
	 * @param leftType
	 * @param rightType
	 * @param rightText
	 * @param screenNum
	 */
	public static void setHeader(FragmentActivity activity, View header, String title, View.OnClickListener leftClick,
			View.OnClickListener rightClick, Boolean leftType, Boolean rightType, String rightText, int screenNum)
	{
		tileHeader(header.getContext(), header.findViewById(R.id.header));
		TextView vTitle = (TextView)header.findViewById(R.id.header_title);
		ImageView vLeftImage = (ImageView)header.findViewById(R.id.header_button_left);
		ImageView vLeftImage2 = (ImageView) header.findViewById(R.id.header_button_left2);
		ImageView vRightImage = (ImageView)header.findViewById(R.id.header_button_right);
		TextView vLeftButton = (TextView)header.findViewById(R.id.header_button_left_back);
		TextView vRightButton = (TextView)header.findViewById(R.id.header_button_right_button);
		
		vTitle.setText(title);
		// A null leftType hides all left controls, true shows an icon, and false shows the text
		// back button.
		if (leftType != null)
		{
			if (leftType == true)
			{
				if (screenNum == 5)
				{
					vLeftImage2.setVisibility(View.GONE);
					vLeftImage.setVisibility(View.VISIBLE);
				}
				else
				{
					vLeftImage2.setVisibility(View.VISIBLE);
					vLeftImage.setVisibility(View.GONE);
				}
				vLeftButton.setVisibility(View.GONE);
				vLeftImage.setOnClickListener(leftClick);
				vLeftImage2.setOnClickListener(leftClick);
				// Listeners are cleared on hidden views, so only the shown control reacts.
				vLeftButton.setOnClickListener(null);
				if (activity instanceof MainActivity)
				{
					// screen 5 uses the first left image, every other screen the second one
					int mv;
					if (screenNum == 5)
					{
						mv = 1;
					}
					else
					{
						mv = 0;
					}
					if (mv == 0)
						((MainActivity)activity).setQuestionImage(vLeftImage2, screenNum, mv);
					else
						((MainActivity)activity).setQuestionImage(vLeftImage, screenNum, mv);
				}
			}
			else
			{
				vLeftImage.setVisibility(View.GONE);
				vLeftImage2.setVisibility(View.GONE);
				vLeftButton.setVisibility(View.VISIBLE);
				vLeftImage.setOnClickListener(null);
				vLeftImage2.setOnClickListener(null);
				vLeftButton.setOnClickListener(leftClick);
			}
		}
		else
		{
			vLeftImage.setVisibility(View.GONE);
			vLeftImage2.setVisibility(View.GONE);
			vLeftButton.setVisibility(View.GONE);
			vLeftImage.setOnClickListener(null);
			vLeftImage2.setOnClickListener(null);
			vLeftButton.setOnClickListener(null);
		}
		
		// Same three-way rule for the right side; the text is set only on the text button.
		if (rightType != null)
		{
			if (rightType == true)
			{
				vRightImage.setVisibility(View.VISIBLE);
				vRightButton.setVisibility(View.GONE);
				vRightImage.setOnClickListener(rightClick);
				vRightButton.setOnClickListener(null);
				if (activity instanceof MainActivity)
					((MainActivity)activity).setNewsImage(vRightImage);
			}
			else
			{
				vRightImage.setVisibility(View.GONE);
				vRightButton.setVisibility(View.VISIBLE);
				vRightImage.setOnClickListener(null);
				vRightButton.setOnClickListener(rightClick);
				vRightButton.setText(rightText);
			}
		}
		else
		{
			vRightImage.setVisibility(View.GONE);
			vRightButton.setVisibility(View.GONE);
			vRightImage.setOnClickListener(null);
			vRightButton.setOnClickListener(null);
		}
	}
	
	public static void tileHeader(Context context, View header)
	{
		
		BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.top_bar);
		int w = header.getWidth();
		int h = bd.getIntrinsicHeight();
		// A header that has not been laid out yet reports width 0; Bitmap.createBitmap throws on a
		// zero width or height, so both get a minimum.
		if (w == 0)
			w = 12;
		if (h == 0)
			h = 1;
		Rect bounds = new Rect(0, 0, w, h);
		// Repeats the top bar image horizontally across the whole header width instead of
		// stretching it.
		bd.setTileModeX(Shader.TileMode.REPEAT);
		bd.setBounds(bounds);
		
		Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(),  bd.getBitmap().getConfig());
		
		Canvas c = new Canvas(bitmap);
		bd.draw(c);
		BitmapDrawable draw = new BitmapDrawable(bitmap);
		header.setBackgroundDrawable(draw);
		header.setVisibility(View.VISIBLE);
	}
	
	public static String getFormattedDate(long timestamp, String seporator)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		int mnth = cal.get(Calendar.MONTH)+1;
		String month;
		if (mnth>9)
		{
			month = String.valueOf(mnth);
		}
		else
		{
			month = "0"+String.valueOf(mnth);
		}
		int d = cal.get(Calendar.DAY_OF_MONTH);
		String s;
		if (d>9)
			s = String.valueOf(d);
		else
			s = "0"+String.valueOf(d);
			
		// Same padding as parseToServerDate, but in the default time zone and with a caller-chosen
		// separator, so "/" gives "yyyy/MM/dd".
		String dateText = cal.get(Calendar.YEAR)+seporator+month+seporator+s;
		return dateText;
	}

}
