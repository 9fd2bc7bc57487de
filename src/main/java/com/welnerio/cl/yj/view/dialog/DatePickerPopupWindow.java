/*
 * Shows a popup anchored at the bottom of the window with a DatePicker, a date label and an OK
 * button, and reports the chosen day as a "yyyy-MM-dd" string. The constructors inflate the layout
 * and find the views, set up touch-to-dismiss, and then call initialize. initialize seeds the
 * year, month and day fields from an optional date string and hooks the picker. After that, each
 * change rewrites those fields, the label and the change listener. OK dismisses the popup and then
 * passes getDate() to the end listener. The build factories differ only in the preset date and in
 * which listeners they set before returning.
 */
package com.welnerio.cl.yj.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.log.AppLogger;
import com.welnerio.cl.yj.util.DateUtil;
import com.welnerio.cl.yj.util.StringUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DatePickerPopupWindow extends PopupWindow {

    private Context mContext;
    private TextView tv_date;
    private TextView tv_ok;
    private DatePicker datepicker;
    /**
     * Together with month and day, this holds the current pick, and getDate rebuilds the string
     * from the three of them. month is zero-based, as Calendar uses it: 0 is January.
     */
    private int year;
    private int month;
    private int day;

    /**
     * Both listeners are read only when a callback fires, so setting them after construction still
     * takes effect. A null listener is skipped.
     */
    private OnDateChangedListener mOnDateChangedListener;
    private OnDateEndListener mOnDateEndListener;


    /**
     * Puts the host window back to full opacity whenever the popup closes, whether by OK, by a
     * touch or by any other dismiss call.
     */
    private OnDismissListener dismissListener = new OnDismissListener() {

        @Override
        public void onDismiss() {
            backgroundAlpha(1f);
        }
    };

    /**
     * 设置背景透明度
     */
    private void backgroundAlpha(float bgAlpha) {
        // Only an Activity context has a window to change. For any other context this method does
        // nothing.
        if(mContext instanceof Activity){
            Activity activity=(Activity) mContext;
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = bgAlpha;
            activity.getWindow().setAttributes(lp);
        }
    }

    public DatePickerPopupWindow(final Context context, int width,int height) {
        // Passes a null date, so initialize falls back to the current day.
        this(context,width,height,null);
    }

    public static DatePickerPopupWindow build(Context context){
        return new DatePickerPopupWindow(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    public static DatePickerPopupWindow build(Context context,String date){
         return new DatePickerPopupWindow(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, date);
    }
    public static DatePickerPopupWindow build(Context context, OnDateChangedListener onDateChangedListener,
                                              OnDateEndListener onDateEndListener){
        DatePickerPopupWindow popupWindow= new DatePickerPopupWindow(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOnDateChangedListener(onDateChangedListener);
        popupWindow.setOnDateEndListener(onDateEndListener);
        return popupWindow;
    }
    /**
     * Presets the date and sets only the end listener, so picker changes are not reported while
     * the user scrolls.
     */
    public static DatePickerPopupWindow build(Context context,String date,OnDateEndListener onDateEndListener){
        DatePickerPopupWindow popupWindow= new DatePickerPopupWindow(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, date);
        popupWindow.setOnDateEndListener(onDateEndListener);
        return popupWindow;
    }

    public static DatePickerPopupWindow build(Context context, OnDateChangedListener onDateChangedListener){
        DatePickerPopupWindow popupWindow= new DatePickerPopupWindow(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOnDateChangedListener(onDateChangedListener);
        return popupWindow;
    }
    public static DatePickerPopupWindow build(Context context,String date, OnDateChangedListener onDateChangedListener){
        DatePickerPopupWindow popupWindow= new DatePickerPopupWindow(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, date);
        popupWindow.setOnDateChangedListener(onDateChangedListener);
        return popupWindow;
    }


    /**
     * The views must be looked up before initialize runs, because initialize writes to tv_date and
     * datepicker.
     */
    public DatePickerPopupWindow(final Context context, int width,int height,String date) {
        this.mContext=context;
        this.setFocusable(true);
        this.setTouchable(true);
        this.setOutsideTouchable(true);
        /*----弹窗加载布局文件----*/
        final View view = LayoutInflater.from(mContext).inflate(R.layout.popup_date_picker, null);
        this.setContentView(view);
        /*----窗口管理器---*/
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.setWidth(width);
        this.setHeight(height);
        final LinearLayout dpcontainer=view.findViewById(R.id.li_dp);
        tv_date=dpcontainer.findViewById(R.id.tv_date);
        tv_ok=dpcontainer.findViewById(R.id.tv_ok);
        datepicker=dpcontainer.findViewById(R.id.datepicker);
        this.setAnimationStyle(R.style.animation_popup);
        // Dismisses on ACTION_OUTSIDE and on any touch above the top of the li_dp container, and
        // always consumes the event. For example, with the container top at 120 px, a touch at y =
        // 80 closes the popup and a touch at y = 200 does not.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int height=dpcontainer.getTop();
                int y=(int)event.getY();

                if (event.getAction()==MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                }
                if(y<height){
                    dismiss();
                }
                return true;
            }
        });
        this.setOnDismissListener(dismissListener);

        this.initialize(date);

    }

    /**
     * 得到日期
     */
    public String getDate(){
        Calendar c=Calendar.getInstance();
        // Only year, month and day are replaced, so the time of day from now stays in the calendar
        // but the pattern drops it. For example, month 0 and day 5 give the "-01-05" part.
        c.set(year,month,day);
        return DateUtil.format(c.getTime(),"yyyy-MM-dd");
    }

    /**
     * An empty or null date leaves the calendar at now, and so does a date that fails to parse as
     * "yyyy-MM-dd", in which case the error is logged. Calling this again re-seeds the picker and
     * replaces the OK handler.
     */
    public void initialize(String date){
        Calendar c=Calendar.getInstance();
        if(StringUtil.isNotNullOrEmpty(date)){
            try{
                Date d = DateUtil.parse(date, "yyyy-MM-dd");
                c.setTime(d);
            }catch(ParseException e){
                AppLogger.e(e);
            }
        }

        // The fields are filled before the picker is hooked, so getDate is already correct if the
        // user confirms without touching the picker.
        year=c.get(Calendar.YEAR);
        month=c.get(Calendar.MONTH);
        day=c.get(Calendar.DAY_OF_MONTH);

        datepicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener(){

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear,	int dayOfMonth) {
                DatePickerPopupWindow.this.year=year;
                DatePickerPopupWindow.this.month=monthOfYear;
                DatePickerPopupWindow.this.day=dayOfMonth;
                // getDate reads the fields just written, so the label and the listener get the
                // same string.
                String d=getDate();
                tv_date.setText(d);
                if(mOnDateChangedListener!=null){
                    mOnDateChangedListener.onDateChange(d);
                }

            }
        });
        tv_date.setText(DateUtil.now("yyyy-MM-dd"));
        tv_ok.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Dismissing first means the dismiss listener has already restored the window
                // alpha when the end listener runs.
                DatePickerPopupWindow.this.dismiss();
                if(mOnDateEndListener!=null){
                    mOnDateEndListener.onDateEnd(getDate());
                }
            }

        });
        // The label's final text comes from the fields, so a parsed preset date replaces today's
        // date set a few lines above.
        tv_date.setText(getDate());
    }

    /**
     * Places the popup at the bottom centre of the window that holds view. Unlike the date-time
     * popup's show, it leaves the background alpha as it is.
     */
    public void show(View view){
        this.setAnimationStyle(R.style.animation_popup);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        // This call replaces the mode set on the line above, so ADJUST_RESIZE is the one in
        // effect.
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.showAtLocation(view,Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shows the popup below view's bottom-left corner with no offset.
     */
    public void dropdown(View view){
        this.showAsDropDown(view);
    }

    public void setOnDateChangedListener(OnDateChangedListener l){
        this.mOnDateChangedListener=l;
    }
    public void setOnDateEndListener(OnDateEndListener l){
        this.mOnDateEndListener=l;
    }

    /**
     * Fires on each picker change with the new "yyyy-MM-dd" string.
     */
    public interface OnDateChangedListener{
        public void onDateChange(String date);

    }
    /**
     * Fires once per OK tap, after the popup is dismissed, with the same format.
     */
    public interface OnDateEndListener{
        public void onDateEnd(String date);
    }
}
