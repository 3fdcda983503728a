/*
 * Shows a full-screen ad dialog whose show() only starts a background fetch of the ad list; the
 * dialog itself appears once an ad image has downloaded. The list arrives as JSON through
 * handler_info and is filtered into w_infos. showOne then picks a random ad, downloads its picture
 * and, on success, displays it and records it in curr_info. A two-second timer posts back to the
 * same handler, so ads keep rotating until dismiss cancels the timer and clears the list.
 */
package com.dm.llbx.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dm.codelib.utils.ImageDownloader;
import com.dm.codelib.utils.LOG;
import com.dm.codelib.utils.TextUtil;
import com.dm.llbx.common.ADInfoHelper;
import com.dm.llbx.common.ADRecord;
import com.dm.llbx.common.App;
import com.dm.llbx.common.ViewOm;
import com.dm.llbx.info.AppInfo;
import com.dm.llbx.other.OtherSdk;
import com.dm.llbx.thread.GetLoadingDialogInfoThread;
import com.dm.llbx.thread.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class InnerBigXScreenDialog extends Dialog { 
	private Context context;
	public ImageView main_img;
	public ImageView close;
	private Timer timer = null;
	private AppInfo curr_info = null;
	private ArrayList<AppInfo> w_infos = null;

	public InnerBigXScreenDialog(Context context) { 
		// The theme and layout are looked up by resource name at runtime rather than through
		// generated constants.
		super(context, App.getIdByName(context, "style", "dm_style_dialog")); 
		this.context=context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(App.getIdByName(context,"layout","dm_xball_main"),null);
		getViews(view);
		main_img.setOnClickListener(new View.OnClickListener() {   
            @Override    
            public void onClick(View v) {
            	// curr_info stays null until a first image is shown, so a tap before then only
            	// dismisses.
            	if (curr_info!=null) {
    				ViewOm.processClick(context, curr_info,14,true);
    			}
            	dismiss();  
            }   
        });
        close.setOnClickListener(new View.OnClickListener() {   
            @Override    
            public void onClick(View v) {
            	dismiss();  
            }   
        });
		setContentView(view); 
	}

	private void getViews(View view) {
		main_img=(ImageView)view.findViewById(App.getIdByName(context, "id", "dm_xball_main_img"));
		close=(ImageView)view.findViewById(App.getIdByName(context, "id", "dm_xball_main_img_close"));
	} 

	public void dismiss() {
		// The timer is cancelled and the ads dropped here, so neither a later tick nor an image
		// download still running finds the dialog hidden and reopens it.
		super.dismiss(); 
		if (timer!=null) {
			timer.cancel();
			timer=null;
		}
		w_infos = null;
	}

    public void setImageBitmap(Bitmap image) {
    	main_img.setImageBitmap(image);
    }

	/**
	 * Overridden so that nothing is shown here; the dialog appears only from the download callback
	 * in showOne.
	 */
	public void show() { 
		ThreadPoolUtil.doThread(new GetLoadingDialogInfoThread(handler_info,
				App.getUserBaseDeviceInfo(context), context));
	}

	private void showOne() {
		LOG.s(context, "InnerBigXScreenDialog showOne");
		if (w_infos != null && w_infos.size() > 0) {
			// Math.random() is in [0,1), so with three ads the product lies in [0,3) and the cast
			// yields index 0, 1 or 2.
			int index = (int) (Math.random() * w_infos.size());
			final AppInfo info = w_infos.get(index);
			String picUrl = info.getFullPic();
			if (TextUtil.notNull(picUrl)) {
				ImageDownloader.imageDownload(picUrl, context,
						new ImageDownloader.OnImageDownload() {
							@Override
							public void onDownloadSucc(Bitmap image,
									String imageUrl) {
								if (image != null && w_infos != null) {
									LOG.s(context, "InnerBigXScreenDialog showOne do");
									ADRecord.appShow(context,
											info.getAppId(),
											info.getAD_ID() + "",
											14);
									// the ad a tap opens is the one whose image shows
									curr_info = info;
									setImageBitmap(image);
									if (!isShowing()) {
										// The superclass call is needed because this class's
										// show() would start another fetch instead of displaying.
										InnerBigXScreenDialog.super.show();
									}
								} else if (w_infos != null) {
									// an ad whose image can't be had is dropped; once none is
									// left, no next one is picked
									w_infos.remove(info);
								}
							}
						}, 600);
			}
			// Cancelling any earlier timer keeps at most one tick pending.
			if (timer!=null) {
				timer.cancel();
				timer = null;
			}
			// pick another ad after two seconds
			timer=new Timer(true);
			TimerTask task=new TimerTask() {
				@Override
				public void run() {
					handler_info.sendEmptyMessage(100);
				}
			};
			// The task fires once; the showOne it triggers schedules the next, which is what keeps
			// the rotation going.
			timer.schedule(task, 2000);
		}
	}

	// 1: ad list loaded, 100: show next ad
	private Handler handler_info = new Handler() {
		// This handler is created with the dialog, so messages, including timer ticks, run on the
		// thread that built it.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				processSuccess((String) msg.obj);
				break;
			case 100:
				showOne();
				break;
			default:
				break;
			}
		};
	};

	private void processSuccess(String res) {
		if (TextUtil.notNull(res)) {
			try {
				// Text that is not a JSON array throws, is caught below, and leaves nothing shown.
				JSONArray jArray = new JSONArray(res);
				w_infos = ADInfoHelper.getCanShowAppInfoArray(context, jArray,
						false);
				if (w_infos != null && w_infos.size() > 0) {
					// The list handed back to ok replaces w_infos before the first ad is picked.
					OtherSdk.checkJDs(context, w_infos, new OtherSdk.TasksListener() {
						@Override
						public void ok(ArrayList<AppInfo> infos_tmp) {
							w_infos = infos_tmp;
							showOne();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
