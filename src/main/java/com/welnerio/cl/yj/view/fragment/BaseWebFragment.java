/*
 * Hosts a WebView page and exposes a JavaScript bridge named "hybrid" through which the page
 * drives native features: scanning, the camera, album and file pickers, phone calls, sharing,
 * shake detection, location, and small text files kept under the app storage directory.
 * onCreateView inflates and caches the layout once. It then wires up the bridge, the loading
 * overlay and the touch and scroll listeners, and finally calls the subclass hooks in a fixed
 * order. Bridge calls that touch the WebView or the UI are packed into Messages for mHandler,
 * which answers the page by loading "javascript:webx.*_callback(...)" URLs. Actions that need a
 * runtime permission either run at once or park their argument in a field (phone, code1) and
 * resume in onRequestPermissionsResult.
 */
package com.welnerio.cl.yj.view.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.welnerio.cl.yj.App;
import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.listener.ShakeListener;
import com.welnerio.cl.yj.model.ActionItem;
import com.welnerio.cl.yj.model.PagerDesc;
import com.welnerio.cl.yj.util.ScreenUtil;
import com.welnerio.cl.yj.util.ShareUtil;
import com.welnerio.cl.yj.util.StringUtil;
import com.welnerio.cl.yj.util.ToastUtil;
import com.welnerio.cl.yj.view.activity.AlbumsActivity;
import com.welnerio.cl.yj.view.activity.CameraActivity;
import com.welnerio.cl.yj.view.activity.SDCardExplorerActivity;
import com.welnerio.cl.yj.view.dialog.ConfirmDialog;
import com.welnerio.cl.yj.view.dialog.ContextMenuPopupWindow;
import com.welnerio.cl.yj.view.widget.WebViewEx;
import com.welnerio.cl.yj.zbar.CaptureActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's ValidFragment check is suppressed because of the constructor that takes a layout id. A
 * fragment re-created by the framework goes through the no-arg constructor, so layout_resource_id
 * is then 0 unless a subclass sets it.
 */
@SuppressLint("ValidFragment")
public abstract class BaseWebFragment extends Fragment{
	/**
	 * The constants in the 1000 range serve as Message.what codes dispatched by mHandler. Those
	 * from 11 to 16 are activity request codes, and those from 100 to 105 are permission request
	 * codes, so values must stay distinct within each group.
	 */
	protected static final int GEOLOCATE = 1011;
	protected static final String APP_CACAHE_DIRNAME = "/webcache";
	protected static final String ARG_PARAM1 = "param1";
	protected static final int SLIDEOVER = 1012;
	//调起相册
	protected static final int REQUEST_CHANAGE_IMAGE = 11;
	//调起文件
	protected static final int REQUEST_CHANAGE_FILE = 12;
	//调起照相
	protected static final int REQUEST_CHANAGE_CAMERA = 13;
	protected static final int REQUEST_CHANAGE_SCAN = 14;
	protected static final int REQUEST_CHANAGE_ADDRESS = 15;
	protected static final int REQUEST_CHANAGE_LOCATION = 16;
	protected static final int IMAGE = 1001;
	protected static final int GOBACK = 1005;
	protected static final int JUMP_TO_MAIN = 1000;
	protected static final int LSAVE = 1007;
	protected static final int LRM = 1008;
	protected static final int LOPEN = 1009;
	//打电话
	protected static final int CALL = 1010;
	//权限相关回调
	protected static final int PERMISSIONS_REQUEST_CAMERA = 100;
	/**
	 * Each permission code selects one branch of onRequestPermissionsResult. WRITE and WRITE1 ask
	 * for the same storage permission but resume different pickers (album or file explorer).
	 * LOCATION and ADDRESS ask for the same location permission but resume location(code1) or
	 * geolocation() respectively.
	 */
	protected static final int PERMISSIONS_REQUEST_WRITE = 102;
	protected static final int PERMISSIONS_REQUEST_WRITE1 = 103;
	protected static final int PERMISSIONS_REQUEST_LOCATION = 101;
	protected static final int PERMISSIONS_REQUEST_CALL = 104;
	protected static final int PERMISSIONS_REQUEST_ADDRESS = 105;
	protected static final int NAVIGATE = 1006;
	protected Activity activity;
	protected Context context;
	/**
	 * 加载的url
	 */
	protected String url = "";
	/**
	 * Inflated once and reused on every later onCreateView, so the WebView and its loaded page
	 * survive when the fragment's view is re-created.
	 */
	protected View layout;
	/**
	 * resource id of the fragment layout
	 */
	protected int layout_resource_id;
	protected WebViewEx webView;
	/**
	 * Set by the page through the bridge; once true, every later onResume calls
	 * webx.resume_callback() in the page. Nothing in this class sets it back to false.
	 */
	protected boolean resume = false;
	protected boolean loaded = false;
	protected ShakeListener mShakeListener;
	/**
	 * Number picked in the calls() menu, kept so the permission-result branch can dial it after
	 * CALL_PHONE is granted; it is cleared only on that path.
	 */
	protected String phone = "";
	/**
	 * Region last reported by the page through slideover. While it is null, touches never change
	 * whether the parent may intercept.
	 */
	private PagerDesc mPagerDesc;
	public BaseWebFragment(){
	}
	 
    public BaseWebFragment(int layout_resource_id)
    {
        this.layout_resource_id = layout_resource_id;
    }
    
    
	/**
	 * Loading overlay, shown when WebViewEx reports a page start and hidden when it reports a
	 * finish; the null checks cover a layout without R.id.loadv.
	 */
	private RelativeLayout load;
	private boolean click = false;
	/**
	 * Argument of the last locate() call, kept so location() can be called with it after
	 * ACCESS_FINE_LOCATION is granted.
	 */
	private String code1 = "";
	/**
	 * Builds the view only on the first call. context and activity are captured here, so both are
	 * null until the first onCreateView. The layout is inflated without a parent, and the
	 * framework attaches the returned root.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (layout == null) {
			context = getActivity();
			activity = getActivity();
			layout = activity.getLayoutInflater().inflate(layout_resource_id,
					null);
			load = layout.findViewById(R.id.loadv);

			webView = layout.findViewById(R.id.mwebview);
			// The bridge is registered before loadurl() runs, because an interface added with
			// addJavascriptInterface is visible only to pages loaded after the call.
			webView.addJavascriptInterface(new JsInterface(), "hybrid");
			webView.setWlistener(new WebViewEx.OnWebListener() {
				
				@Override
				public void webstart() {
					if (null != load) {
						load.setVisibility(View.VISIBLE);
					}
				}
				
				@Override
				public void webfinish() {
					if (null != load) {
						load.setVisibility(View.GONE);
					}
				}
			});
			// At each ACTION_DOWN, decides whether the parent may intercept the gesture. A touch
			// that starts inside the page-reported region keeps the gesture for the WebView; any
			// other touch leaves the parent free. Returning false lets the WebView still process
			// the event normally.
			webView.setOnTouchListener(new View.OnTouchListener() {   
				  @Override  
				  public boolean onTouch(View v, MotionEvent event) {
					float rawY = event.getRawY();
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						
						if (null != mPagerDesc) {
							
							int top = mPagerDesc.getTop();
							int bottom = mPagerDesc.getBottom()-mPagerDesc.getTop()+mPagerDesc.getTop();
			              
							// Converts the region from dp to pixels and shifts it by the status
							// bar height, so it can be compared with rawY, which is measured from
							// the top of the screen. Example: top 100 and bottom 300 at density
							// 2.0 with a 48 px status bar give 248 and 648, so a touch-down at
							// rawY 400 is kept by the WebView.
							DisplayMetrics metrics = context.getResources().getDisplayMetrics();
							int top_px = (int) (top * metrics.density) + ScreenUtil.getStatusBarHeight(getActivity());
							int bottom_px = (int) (bottom * metrics.density) + ScreenUtil.getStatusBarHeight(getActivity());
							
							if( rawY > top_px && rawY < bottom_px){
								// The parent ViewGroup clears this flag at each new ACTION_DOWN,
								// so the choice made here holds for exactly one gesture.
								webView.requestDisallowInterceptTouchEvent(true);
							}else{
								webView.requestDisallowInterceptTouchEvent(false);
							}
						}
						break;

					default:
						break;
				}
				   
				   return false;   
				  }   
				 }); 
			// The subclass hooks run in this fixed order, after the WebView and bridge exist, and
			// only when the layout is first built.
			findviews();
			
			binddata();
			setlisteners();
			loadurl();
			// After onPause drops the WebView to a software layer, the first scroll event restores
			// the hardware layer and clears ishareware, so the switch back happens once per pause.
			webView.setOnScrollChangeListener(new WebViewEx.OnScrollChangeListener() {
				
				@Override
				public void onScrollChanged(int l, int t, int oldl, int oldt) {
					if (ishareware) {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
						    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
						    ishareware = false;
						}
					}
					
				}
				
				@Override
				public void onPageTop(int l, int t, int oldl, int oldt) {
					
				}
				
				@Override
				public void onPageEnd(int l, int t, int oldl, int oldt) {
					
				}
			});
		} else {
			// A View can have only one parent, so the cached layout must be detached from the
			// container it was last added to before it is returned again.
			ViewGroup parent = (ViewGroup) layout.getParent();
			if (parent != null) {
				parent.removeView(layout);
			}
		}

		return layout;
	}
	
	/**
	 * Launched through the activity rather than the fragment, so the album result for
	 * REQUEST_CHANAGE_IMAGE arrives at the host activity's onActivityResult, not at onResult here,
	 * unless the activity passes it on.
	 */
	public void initimage() {
		Intent it = new Intent(getActivity(),AlbumsActivity.class);
		getActivity().startActivityForResult(it, REQUEST_CHANAGE_IMAGE);
	}

	/**
	 * Started from the fragment, so the picked file comes back through this fragment's
	 * onActivityResult and then onResult, with REQUEST_CHANAGE_FILE.
	 */
	public void initfile() {
		startActivityForResult(new Intent(getActivity(),
				SDCardExplorerActivity.class), REQUEST_CHANAGE_FILE);
	}

	protected abstract void setlisteners();
	
	protected abstract void binddata();

	protected abstract void loadurl();

	protected abstract void findviews();
	
	/**
	 * Runs for the page's geolocate() request once ACCESS_FINE_LOCATION is held, either from
	 * mHandler directly or from the PERMISSIONS_REQUEST_ADDRESS grant branch.
	 */
	protected abstract void geolocation();
	
	protected abstract void exit_to();
	
	protected abstract void sign_in();
	
	protected abstract void sign_out();
	
	/**
	 * Receives the URL from the page's open() call, delivered on mHandler's thread.
	 */
	protected abstract void setopen(String url);
	
	/**
	 * Receives every result that reaches this fragment's onActivityResult, before the superclass
	 * sees it.
	 */
	protected abstract void onResult(int requestCode,int resultCode,Intent data);
	
	/**
	 * Called with the page's locate() code, either directly when the permission is already held or
	 * from onRequestPermissionsResult after it is granted.
	 */
	protected abstract void location(String code);
	
	/**
	 * Shows a popup menu over the WebView with one entry per number in a ';'-separated list,
	 * skipping empty pieces. For "123;;456" the menu gets 123 and 456. A string made only of
	 * separators, such as ";;", splits to an empty array and ends in the toast instead.
	 */
	public void calls(final String phones){
		
			final String[] ss = phones.split(";");
			if (ss.length > 0) {
				final ContextMenuPopupWindow menuWindow = new ContextMenuPopupWindow(
						this.context);
				for (String string : ss) {
				      if(StringUtil.isNotNullOrEmpty(string)){
							ActionItem item = new ActionItem(this.context, string);
							
							// The number is kept as the item's tag, so the click handler reads it
							// back from the clicked item itself.
							item.setTag(string);
							menuWindow.addAction(item);
				      }
				}

				menuWindow.show(webView);
			
			
			
			menuWindow.setItemOnClickListener(new ContextMenuPopupWindow.OnItemOnClickListener() {
				
				@Override
				public void onItemClick(ActionItem item, int position, String content) {
					// Stored in the field rather than a local, because when the permission is
					// missing the call is finished later in the PERMISSIONS_REQUEST_CALL branch.
					phone = (String) item.getTag();
					if(StringUtil.isNotNullOrEmpty(phone)){
						// 检查是否获得了权限（Android6.0运行时权限）
						if (ContextCompat.checkSelfPermission(getActivity(),
								Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
							// 没有获得授权，申请授权
							// 这里是申请权限的方法，直接申请即可，返回结果在onRequestPermissionsResult()中执行。
							ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.CALL_PHONE },
									PERMISSIONS_REQUEST_CALL);
						} else {
							// 获得授权
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
							// ACTION_CALL dials immediately, without the dialer's confirmation,
							// which is why CALL_PHONE is checked first.
							startActivity(intent);
						}
					}
				}
			});
			
		} else {
			ToastUtil.showShortToast("没有可拨打的电话!");
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The subclass sees every result before the superclass call, whatever the request code.
		onResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	
	public class JsInterface {
		@JavascriptInterface
		public void scan() {
			// The scanner's result returns through onActivityResult and onResult with
			// REQUEST_CHANAGE_SCAN.
			Intent intent = new Intent(getActivity(), CaptureActivity.class);
							startActivityForResult(intent,
									REQUEST_CHANAGE_SCAN);

		}
		
		@JavascriptInterface
		public void locate(String code) {
			// Saved before the permission check, so the PERMISSIONS_REQUEST_LOCATION grant branch
			// can pass the same code to location().
			code1 = code;
// The request goes through the activity, so onRequestPermissionsResult here receives it only if
// the activity forwards it; the other activity-level requests in this class behave the same way.
if (ContextCompat.checkSelfPermission(getActivity(),
									Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
								// 没有获得授权，申请授权
								// 这里是申请权限的方法，直接申请即可，返回结果在onRequestPermissionsResult()中执行。
								ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
										PERMISSIONS_REQUEST_LOCATION);
							} else {
				// 获得授权
				location(code);
}
		}
		
		/**
		 * With CAMERA held, CameraActivity opens right away; otherwise the launch is repeated from
		 * the PERMISSIONS_REQUEST_CAMERA grant branch.
		 */
		@JavascriptInterface
		public void camera() {
			// 检查是否获得了权限（Android6.0运行时权限）
							if (ContextCompat.checkSelfPermission(getActivity(),
									Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
								// 没有获得授权，申请授权
								// 这里是申请权限的方法，直接申请即可，返回结果在onRequestPermissionsResult()中执行。
								ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.CAMERA },
										PERMISSIONS_REQUEST_CAMERA);
							} else {
								// 获得授权
								Intent intent = new Intent(getActivity(), CameraActivity.class);
								startActivityForResult(intent,
										REQUEST_CHANAGE_CAMERA);
							}
			

		}

		@JavascriptInterface
		public void shake() {
			// Replaces any earlier listener and stops it first, so two never run at once. The new
			// listener fires webx.shake_callback() on the first shake and then stops itself, so
			// each shake() call yields at most one callback.
			if (mShakeListener != null) mShakeListener.stop();
			mShakeListener = new ShakeListener(getActivity());
			mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
				@Override
				public void onShake() {
					webView.loadUrl("javascript:webx.shake_callback()");
					if (mShakeListener != null){
						mShakeListener.stop();
						}
				}
			});
			if (mShakeListener != null) mShakeListener.start();
		}

		/**
		 * Storage permission gates the album picker; if it is missing, PERMISSIONS_REQUEST_WRITE
		 * makes the grant branch call initimage().
		 */
		@JavascriptInterface
		public void imgup() {
			// 检查是否获得了权限（Android6.0运行时权限）
							if (ContextCompat.checkSelfPermission(getActivity(),
									Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
								// 没有获得授权，申请授权
								// 这里是申请权限的方法，直接申请即可，返回结果在onRequestPermissionsResult()中执行。
								ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										PERMISSIONS_REQUEST_WRITE);
							} else {
								// 获得授权
				
				
			
			initimage();
							}
		}

		/**
		 * Same storage check as imgup, but it uses PERMISSIONS_REQUEST_WRITE1 so the grant branch
		 * opens the file explorer through initfile().
		 */
		@JavascriptInterface
		public void fileup() {
			// 检查是否获得了权限（Android6.0运行时权限）
						if (ContextCompat.checkSelfPermission(getActivity(),
								Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							// 没有获得授权，申请授权
							// 这里是申请权限的方法，直接申请即可，返回结果在onRequestPermissionsResult()中执行。
							ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									PERMISSIONS_REQUEST_WRITE1);
						} else {
							// 获得授权
			
			initfile();
						}

		}

		@JavascriptInterface
		public void open(String url) {
			Message message = new Message();
			// Message.getData() creates the Bundle on first use, so extras can be added straight
			// away. Routing through mHandler makes setopen() run on the handler's thread rather
			// than the bridge thread.
			message.getData().putString("url", url);
			message.what = JUMP_TO_MAIN;
			mHandler.sendMessage(message);
		
		}

		@JavascriptInterface
		public void preview(String url) {
			Message message = new Message();
			message.getData().putString("url", url);
			message.what = IMAGE;
			mHandler.sendMessage(message);
			
		}

		@JavascriptInterface
		public void upload(String url,List<String> files) {
			
		}
		
		@JavascriptInterface
		public void resume() {
			// Only sets the flag; the page is notified on the next onResume.
			resume = true;
		}

		@JavascriptInterface
		public void goback() {
			// Routed through mHandler because canGoBack() and goBack() must run on the WebView's
			// thread; nothing happens when there is no history.
			Message message = new Message();
			message.what = GOBACK;
			mHandler.sendMessage(message);
			
		}
		
		@JavascriptInterface
		public void template(String name) {
		}
		
		@JavascriptInterface
		public void signout() {
			sign_out();
		}
		
		@JavascriptInterface
		public void signin() {
			sign_in();
		}
		
		@JavascriptInterface
		public void exit() {
			exit_to();
		}
		@JavascriptInterface
		public void share(String url,String title,String summary) {
		
			// The page passes url first, while ShareUtil.share takes title, summary and then url,
			// so the arguments are reordered here.
			ShareUtil.share(getActivity(), title, summary, url);
		}
		
		@JavascriptInterface
		public void call(String phoneno) {
			Message message = new Message();
			// The raw ';'-separated list is passed on unchanged; splitting it and the permission
			// flow happen in calls().
			message.getData().putString("phoneno", phoneno);
			message.what = CALL;
			mHandler.sendMessage(message);
	
		}
		
		@JavascriptInterface
		public void msgbox(String msg) {
			
			ToastUtil.showLongToast(msg);
		}
		
		@JavascriptInterface
		public void lsave(String name,String value) {
			
			// Asks mHandler to save value as <name>.txt under App.getAppStorageDir(); the page
			// learns the outcome through lsave_callback(1) or lsave_callback(0).
			Message message = new Message();
			message.getData().putString("name", name);
			message.getData().putString("value", value);
			message.what = LSAVE;
			mHandler.sendMessage(message);
		}
		
		@JavascriptInterface
		public void lrm(String name) {
			// Deletes <name>.txt from the storage directory on mHandler; the page gets
			// lrm_callback(1) on success and lrm_callback(0) otherwise.
			Message message = new Message();
			message.getData().putString("name", name);
			message.what = LRM;
			mHandler.sendMessage(message);
			
		}
		
		@JavascriptInterface
		public void lopen(String name) {
			// Reads <name>.txt on mHandler and returns its text through lopen_callback.
			Message message = new Message();
			message.getData().putString("name", name);
			message.what = LOPEN;
			mHandler.sendMessage(message);
			
		}
		
		@JavascriptInterface
		public void geolocate() {
			// Carries no data; the permission check and the call to geolocation() happen in
			// mHandler.
			Message message = new Message();
			message.what = GEOLOCATE;
			mHandler.sendMessage(message);
			
		}
		@JavascriptInterface
		public void slideover(String rect) {
			// Expects a JSON object with integer fields x, y, w and h, which mHandler turns into
			// mPagerDesc for the touch listener.
			Message message = new Message();
			message.getData().putString("rect", rect);
			message.what = SLIDEOVER;
			mHandler.sendMessage(message);
			

		}
	}

	/**
	 * True between onPause, which switched the WebView to a software layer, and the first scroll
	 * afterwards, which switches it back.
	 */
	private boolean ishareware = false;
	/**
	 * Calls WebView.onResume() through reflection. getMethod finds public methods, including
	 * inherited ones, and any lookup or invocation failure is only printed, so the fragment
	 * resumes either way.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(resume){
			webView.loadUrl("javascript:webx.resume_callback()");
		}
		//恢复WebView的状态
        try {
            webView.getClass()
                    .getMethod("onResume", new Class[]{})
                    .invoke(webView, (Object[])null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// While paused the WebView renders in software, and ishareware records that the hardware
		// layer is to be restored on the next scroll. Below KITKAT the layer type is left alone.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
		    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		    ishareware = true;
		}
		//暂停WebView
        try {
            webView.getClass()
                    .getMethod("onPause", new Class[]{})
                    .invoke(webView, (Object[])null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

	}
	

	
	 /**
	  * Each request code maps to one deferred action. An empty grantResults means the request was
	  * cancelled and counts as a denial. On denial from Android 6.0 up, if the system says a
	  * rationale should be shown, a ConfirmDialog explains why and its OK button asks again with
	  * the same code, looping back here; otherwise only a toast is shown. super runs last for
	  * every code.
	  */
	 @Override
	    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
	                                           @NonNull int[] grantResults) {
	        if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	startActivityForResult(new Intent(getActivity(),CameraActivity.class), REQUEST_CHANAGE_CAMERA);
	            } else {
	                // Permission Denied
	                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	                    // Unlike the other branches, the camera retry uses the fragment's own
	                    // shouldShowRequestPermissionRationale and requestPermissions, so the
	                    // repeated request is delivered to this method directly.
	                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
	                        // 返回值：
	                        // true表示之前已经申请过，但用户拒绝了，这次在申请的时候需要弹出一个解释。
	                        // false有两种情况，一是之前从来没有申请过，二是用户选择了“不再询问”
	                        final ConfirmDialog confirmDialog1 = new ConfirmDialog(getActivity(), getString(R.string.take_photo_need_camera_permissions));
	                        confirmDialog1.setBtnOkLinstener(new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog, int which) {
	                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	                                    requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
	                                }
	                                confirmDialog1.dismiss();
	                            }
	                        });
	                        confirmDialog1.show();
	                    } else {
	                        ToastUtil.showLongToast(getString(R.string.take_photo_need_camera_permissions));
	                    }
	                }

	            }

	        }else if (requestCode == PERMISSIONS_REQUEST_LOCATION) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        	// code1 holds the argument of the most recent locate() call; if locate() ran again
        	// while the request was pending, the newer code is used.
        	location(code1);
        } else {
            // Permission Denied
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // 返回值：
                    // true表示之前已经申请过，但用户拒绝了，这次在申请的时候需要弹出一个解释。
                    // false有两种情况，一是之前从来没有申请过，二是用户选择了“不再询问”
                    final ConfirmDialog confirmDialog1 = new ConfirmDialog(getActivity(), getString(R.string.location_permissions));
                    confirmDialog1.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    PERMISSIONS_REQUEST_LOCATION);
                            confirmDialog1.dismiss();
                        }
                    });
                    confirmDialog1.show();
                } else {
                    ToastUtil.showLongToast(getString(R.string.location_permissions_1));
                }

            }
        }
    } else if (requestCode == PERMISSIONS_REQUEST_ADDRESS) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        	// This permission was requested by the GEOLOCATE message path, so the grant resumes
        	// geolocation() rather than location().
        	geolocation();
        } else {
            // Permission Denied
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // 返回值：
                    // true表示之前已经申请过，但用户拒绝了，这次在申请的时候需要弹出一个解释。
                    // false有两种情况，一是之前从来没有申请过，二是用户选择了“不再询问”
                    final ConfirmDialog confirmDialog1 = new ConfirmDialog(getActivity(), getString(R.string.location_permissions));
                    confirmDialog1.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    PERMISSIONS_REQUEST_ADDRESS);
                            confirmDialog1.dismiss();
                        }
                    });
                    confirmDialog1.show();
                } else {
                    ToastUtil.showLongToast(getString(R.string.location_permissions_1));
                }

            }
        }
    } else if (requestCode == PERMISSIONS_REQUEST_WRITE) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        	
        	initimage();
            
        } else {
            // Permission Denied
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // 返回值：
                    // true表示之前已经申请过，但用户拒绝了，这次在申请的时候需要弹出一个解释。
                    // false有两种情况，一是之前从来没有申请过，二是用户选择了“不再询问”
                    final ConfirmDialog confirmDialog1 = new ConfirmDialog(getActivity(), getString(R.string.store_permissions));
                    confirmDialog1.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERMISSIONS_REQUEST_WRITE);
                            confirmDialog1.dismiss();
                        }
                    });
                    confirmDialog1.show();
                } else {
                    ToastUtil.showLongToast(getString(R.string.store_permissions_1));
                }

            }
        }
    } else if (requestCode == PERMISSIONS_REQUEST_WRITE1) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        	
        	initfile();
            
        } else {
            // Permission Denied
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // 返回值：
                    // true表示之前已经申请过，但用户拒绝了，这次在申请的时候需要弹出一个解释。
                    // false有两种情况，一是之前从来没有申请过，二是用户选择了“不再询问”
                    final ConfirmDialog confirmDialog1 = new ConfirmDialog(getActivity(), getString(R.string.store_permissions));
                    confirmDialog1.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERMISSIONS_REQUEST_WRITE1);
                            confirmDialog1.dismiss();
                        }
                    });
                    confirmDialog1.show();
                } else {
                    ToastUtil.showLongToast(getString(R.string.store_permissions_1));
                }

            }
        }
    } else if (requestCode == PERMISSIONS_REQUEST_CALL) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        	// phone holds the number chosen in the calls() menu. It is cleared after dialing, so a
        	// later grant without a fresh choice ends in the toast.
        	if (StringUtil.isNotNullOrEmpty(phone)) {
        		Intent intent = new Intent(
								Intent.ACTION_CALL, Uri
										.parse("tel:" + phone));
						startActivity(intent);
						phone = "";
					} else {
						ToastUtil.showShortToast("拨打电话无效，请重试");
					}

        } else {
            // Permission Denied
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.CALL_PHONE)) {
                    // 返回值：
                    // true表示之前已经申请过，但用户拒绝了，这次在申请的时候需要弹出一个解释。
                    // false有两种情况，一是之前从来没有申请过，二是用户选择了“不再询问”
                    final ConfirmDialog confirmDialog1 = new ConfirmDialog(getActivity(), getString(R.string.call_permissions));
                    confirmDialog1.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE},
                                    PERMISSIONS_REQUEST_CALL);
                            confirmDialog1.dismiss();
                        }
                    });
                    confirmDialog1.show();
                } else {
                    ToastUtil.showLongToast(getString(R.string.call_permissions_1));
                }
            }
        }
    }
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	 
	 /**
	  * Reads an app-private file opened with openFileInput and passes its text to
	  * webx.template_callback inside single quotes. An empty name, a missing file or a read error
	  * all call the callback with no argument.
	  */
	 private void read(String file){

			if (StringUtil.isNotNullOrEmpty(file)) {
				try {

					FileInputStream in = getActivity().openFileInput(file);
					byte[] buffer = new byte[1024];
					ByteArrayOutputStream out = new ByteArrayOutputStream();

					while (in.read(buffer) != -1) {
						out.write(buffer, 0, buffer.length);
					}
					in.close();

					out.close();
					String vue_tmp = new String(out.toByteArray());

					webView.loadUrl("javascript:webx.template_callback('"
							+ vue_tmp + "')");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					webView.loadUrl("javascript:webx.template_callback()");
				} catch (IOException e) {
					e.printStackTrace();
					webView.loadUrl("javascript:webx.template_callback()");
				}
			} else {
				webView.loadUrl("javascript:webx.template_callback()");
			}

		}
	 /**
	  * Reads the whole file as text in the platform default charset, appending each chunk only up
	  * to len, so a short last read adds just the characters actually read. Any failure is printed
	  * and whatever was read so far is returned; a file that cannot be opened yields an empty
	  * string.
	  */
	 private String getFileFromSD(String path) {
			String result = "";
			try {
				FileInputStream f = new FileInputStream(path);
				BufferedReader bis = new BufferedReader(new InputStreamReader(f));
				char[] buffer = new char[1024];
				int len = 0;
				while ((len = bis.read(buffer)) != -1) {
					result += new String(buffer, 0, len);
				}
				bis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	 
	 /**
		 * 删除文件
		 *
		 * @param filePathAndName 文件路径及名称
		 *
		 * @return boolean
		 */
		public boolean deleteFile(String filePathAndName) {
			// Returns true only when the path names an existing regular file and File.delete()
			// succeeds; directories and missing paths give false without touching anything.
			boolean bea = false;
			File myDelFile = new File(filePathAndName);
			if (myDelFile.isFile() && myDelFile.exists()) {
				bea = myDelFile.delete();
			}
			return bea;
		}

		/**
		 * Resolves both paths with getCanonicalPath, which removes ".." segments and follows
		 * symlinks, and then compares prefixes. The added trailing separator keeps a sibling such
		 * as /x/store2/a.txt from matching the base /x/store. A name like "../other" resolves
		 * outside the base and gives false, as does an IOException during resolution.
		 */
		private boolean isInStorageDir(String path) {
			try {
				String base = new File(App.getAppStorageDir()).getCanonicalPath();
				if (!base.endsWith(File.separator)) {
					base = base + File.separator;
				}
				return new File(path).getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}
		
		/**
		 * message handler
		 */
		public Handler mHandler = new Handler(new Handler.Callback() {

			// Runs on the thread whose Looper was current when the fragment was constructed,
			// because the Handler is built without an explicit Looper; this is where bridge
			// requests touch the WebView. Returning false lets Handler.handleMessage run as well,
			// which does nothing by default.
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == JUMP_TO_MAIN) {
					String url = msg.getData().getString("url");
					setopen(url);
				} else if (msg.what == IMAGE) {
					String url = msg.getData().getString("url");
				}else if(msg.what == GOBACK){
					if (webView.canGoBack()) {
						webView.goBack();
					} 
				}else if(msg.what == LSAVE){
					String name = msg.getData().getString("name");
					String value = msg.getData().getString("value");
					
					try {
						// The page supplies only a base name: ".txt" is appended, and the file
						// sits directly under App.getAppStorageDir(), which is created on the
						// first save.
						String filename = name + ".txt";
						String path = App.getAppStorageDir();
						File filepath = new File(path);
						if (!filepath.exists()) {
							filepath.mkdirs();
						}
						path = path + "/" + filename;
						// A name that resolves outside the storage directory, such as "../a", is
						// rejected by throwing; that lands in the catch below and reports 0 to the
						// page.
						if (!isInStorageDir(path)) {
							throw new FileNotFoundException(path);
						}
						File f = new File(path);
						// FileOutputStream truncates, so saving under an existing name replaces
						// its content. The bytes use the platform default charset, and a null
						// value throws and also reports 0.
						FileOutputStream outStream = new FileOutputStream(f);
						outStream.write(value.getBytes());
						outStream.close();
						webView.loadUrl("javascript:webx.lsave_callback(1)");
					} catch (Exception e) {
						webView.loadUrl("javascript:webx.lsave_callback(0)");
					}
					
				}else if(msg.what == LRM){
					String name = msg.getData().getString("name");
					String filepath = App.getAppStorageDir() + "/" + name + ".txt";
					// The containment check runs first, so deleteFile is never reached for paths
					// outside the storage directory; a missing file also reports 0.
					boolean done = isInStorageDir(filepath) && deleteFile(filepath);
					if(done){
						webView.loadUrl(
								"javascript:webx.lrm_callback(1)");
					}else{
						webView.loadUrl(
								"javascript:webx.lrm_callback(0)");
					}
				}else if(msg.what == LOPEN){
					String name = msg.getData().getString("name");
					
					String filepath = App.getAppStorageDir() + "/" + name + ".txt";
					
					// A path outside the storage directory and an unreadable file both give an
					// empty string, so the page receives "" rather than an error. Example: the
					// content He said "hi" arrives as lopen_callback("He said \"hi\"").
					String data = isInStorageDir(filepath) ? getFileFromSD(filepath) : "";
					// the file content is passed as a quoted JS string literal
					webView.loadUrl(
							"javascript:webx.lopen_callback(" + JSONObject.quote(data) + ")");
					
				}else if(msg.what == CALL){
					String phoneno = msg.getData().getString("phoneno");
					// calls() runs here because it builds and shows a popup window.
					calls(phoneno);
				}else if(msg.what == GEOLOCATE) {
					//定位
							// 检查是否获得了权限（Android6.0运行时权限）
							if (ContextCompat.checkSelfPermission(getActivity(),
									Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
								// 没有获得授权，申请授权
								// 这里是申请权限的方法，直接申请即可，返回结果在onRequestPermissionsResult()中执行。
								ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
										PERMISSIONS_REQUEST_ADDRESS);
							} else {
								// 获得授权
								geolocation();
							}
					
				}else if(msg.what == SLIDEOVER) {
					//滚动
					String rect = msg.getData().getString("rect");
					try {
						// getInt throws JSONException for missing or non-numeric keys, as does
						// malformed text; the failure is printed and the previous mPagerDesc stays
						// in effect. For {"x":0,"y":100,"w":360,"h":200} the constructor receives
						// 100, 0, 360 and 300.
						JSONObject mjson = new JSONObject(rect);
						mPagerDesc = new PagerDesc(mjson.getInt("y"), mjson.getInt("x"), mjson.getInt("x")+mjson.getInt("w"), mjson.getInt("y")+mjson.getInt("h"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				} 
				return false;
			}

		});
		
		

	
}
