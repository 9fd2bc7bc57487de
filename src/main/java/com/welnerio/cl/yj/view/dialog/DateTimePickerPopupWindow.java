/*
 * Shows a popup anchored at the bottom of the window with a DatePicker, a 24-hour TimePicker, a
 * label and an OK button, and reports the choice as a "yyyy-MM-dd HH:mm" string. The constructors
 * inflate the layout and look up the views, then call initialize. initialize seeds five date-time
 * fields from an optional string and hooks both pickers. Each date edit updates year, month and
 * day, each time edit updates hour and minite, and either kind then refreshes the label and
 * notifies the change listener. OK dismisses the popup and hands getDate() to the end listener.
 * show dims the host Activity window to half opacity, and the dismiss listener restores full
 * opacity.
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
import android.widget.TimePicker;

import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.log.AppLogger;
import com.welnerio.cl.yj.util.DateUtil;
import com.welnerio.cl.yj.util.StringUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DateTimePickerPopupWindow extends PopupWindow {

    private Context mContext;
    private TextView tv_datetime;
    private TextView tv_ok;

    private DatePicker datepicker;
    private TimePicker timepicker;
    /**
     * Together with month, day, hour and minite, this makes up the current pick. month is
     * zero-based, as Calendar uses it, and hour runs 0 to 23. Each picker writes only its own
     * fields, so a time edit keeps the chosen day.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minite;


    /**
     * Both listeners are looked up only when a callback runs, so they can be set after
     * construction. A null listener is skipped.
     */
    private OnDateTimeChangedListener mOnDateTimeChangedListener;
    private OnDateTimeEndListener mOnDateTimeEndListener;



    /**
     * Undoes the 0.5 alpha that show applies, on any dismissal.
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
        // Only an Activity has a window whose alpha can be set. Any other context leaves this
        // method without effect.
        if(mContext instanceof Activity){
            Activity activity=(Activity) mContext;
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = bgAlpha;
            activity.getWindow().setAttributes(lp);
        }
    }

    public DateTimePickerPopupWindow(final Context context, int width, int height) {
        // Passes a null date, so initialize starts the pickers at the current date and time.
        this(context,width,height,null);
    }
    public static DateTimePickerPopupWindow build(Context context){
        return new DateTimePickerPopupWindow(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    public static DateTimePickerPopupWindow build(Context context,String date){
        return new DateTimePickerPopupWindow(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, date);
    }
    public static DateTimePickerPopupWindow build(Context context, OnDateTimeChangedListener onDateChangedListener,
                                                  OnDateTimeEndListener onDateEndListener){
        DateTimePickerPopupWindow popupWindow= new DateTimePickerPopupWindow(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOnDateTimeChangedListener(onDateChangedListener);
        popupWindow.setOnDateTimeEndListener(onDateEndListener);
        return popupWindow;
    }
    /**
     * Presets the date and time and sets only the end listener, so edits made while the popup is
     * open are not reported until OK.
     */
    public static  DateTimePickerPopupWindow build(Context context,String date, OnDateTimeEndListener onDateEndListener){
        DateTimePickerPopupWindow popupWindow= new DateTimePickerPopupWindow(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, date);
        popupWindow.setOnDateTimeEndListener(onDateEndListener);
        return popupWindow;
    }

    public static DateTimePickerPopupWindow build(Context context, OnDateTimeChangedListener onDateChangedListener){
        DateTimePickerPopupWindow popupWindow= new DateTimePickerPopupWindow(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOnDateTimeChangedListener(onDateChangedListener);
        return popupWindow;
    }
    /**
     * Presets the date and time and sets only the change listener, so each edit is reported but OK
     * only closes the popup.
     */
    public static DateTimePickerPopupWindow build(Context context,String date, OnDateTimeChangedListener onDateChangedListener){
        DateTimePickerPopupWindow popupWindow= new DateTimePickerPopupWindow(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, date);
        popupWindow.setOnDateTimeChangedListener(onDateChangedListener);
        return popupWindow;
    }
    /**
     * The views are found before initialize runs, because initialize writes to the label and to
     * both pickers.
     */
    public DateTimePickerPopupWindow(final Context context, int width, int height,String date) {
        this.mContext=context;
        this.setFocusable(true);
        this.setTouchable(true);
        this.setOutsideTouchable(true);
        final View view = LayoutInflater.from(mContext).inflate(R.layout.popup_datetime_picker, null);
        this.setContentView(view);
        /*----窗口管理器---*/
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.setWidth(width);
        this.setHeight(height);
        final LinearLayout dpcontainer=view.findViewById(R.id.li_dp);
        tv_datetime =dpcontainer.findViewById(R.id.tv_datetime);
        tv_ok=dpcontainer.findViewById(R.id.tv_ok);
        datepicker=dpcontainer.findViewById(R.id.datepicker);
        timepicker=dpcontainer.findViewById(R.id.timepicker);

        this.setAnimationStyle(R.style.animation_popup);
        // Dismisses on ACTION_OUTSIDE and on touches above the top of the li_dp container, and
        // always consumes the event. For example, with the container top at 150 px, a touch at y =
        // 40 closes the popup.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int height=dpcontainer.getTop();
                int y=(int)event.getY();

                if (event.getAction()== MotionEvent.ACTION_OUTSIDE) {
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


    public String getDate(){
        Calendar c=Calendar.getInstance();
        // All five fields are set, while seconds and milliseconds remain from now and are not
        // printed. For example, hour 9 and minite 5 produce the "09:05" part of the string.
        c.set(year,month,day,hour,minite);
        return DateUtil.format(c.getTime(),"yyyy-MM-dd HH:mm");
    }

    /**
     * A null or empty string, or one that fails to parse with the "yyyy-MM-dd HH:mm" pattern,
     * leaves the calendar at now, and a parse failure is logged. Calling this again re-seeds both
     * pickers and replaces the OK handler.
     */
    public void initialize(String date){
        Calendar c=Calendar.getInstance();
        if(StringUtil.isNotNullOrEmpty(date)){
            try{
                Date d = DateUtil.parse(date, "yyyy-MM-dd HH:mm");
                c.setTime(d);
            }catch(ParseException e){
                AppLogger.e(e);
            }
        }

        // The fields are filled before either picker is hooked, so getDate is correct even if the
        // user confirms without making any edit.
        year=c.get(Calendar.YEAR);
        month=c.get(Calendar.MONTH);
        day=c.get(Calendar.DAY_OF_MONTH);
        hour=c.get(Calendar.HOUR_OF_DAY);
        minite=c.get(Calendar.MINUTE);

        datepicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener(){

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear,	int dayOfMonth) {
                DateTimePickerPopupWindow.this.year=year;
                DateTimePickerPopupWindow.this.month=monthOfYear;
                DateTimePickerPopupWindow.this.day=dayOfMonth;
                String d=getDate();
                tv_datetime.setText(d);
                if(mOnDateTimeChangedListener!=null){
                    mOnDateTimeChangedListener.onDateTimeChange(d);
                }

            }
        });

        // The 24-hour view matches the HH pattern and the HOUR_OF_DAY seed, which both run 0 to
        // 23.
        timepicker.setIs24HourView(true);
        timepicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timepicker.setCurrentMinute(c.get(Calendar.MINUTE));
        // The listener is attached after the seed values are set, so seeding the time picker does
        // not call it.
        timepicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
            public void onTimeChanged(TimePicker programTimePicker, int hour, int minute) {
                DateTimePickerPopupWindow.this.hour=hour;
                DateTimePickerPopupWindow.this.minite=minute;
                // getDate reads the fields written just above, so the label and the listener get
                // the same text.
                String d=getDate();
                tv_datetime.setText(d);
                if(mOnDateTimeChangedListener!=null){
                    mOnDateTimeChangedListener.onDateTimeChange(d);
                }
            }
        });
        tv_datetime.setText(DateUtil.now("yyyy-MM-dd HH:mm"));
        tv_ok.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Dismissing first runs the dismiss listener, which restores the window alpha
                // before the end listener gets the result.
                DateTimePickerPopupWindow.this.dismiss();
                if(mOnDateTimeEndListener!=null){
                    mOnDateTimeEndListener.onDateTimeEnd(getDate());
                }
            }

        });

        // The label's final text comes from the fields, so a parsed preset replaces the current
        // time shown a few lines above.
        tv_datetime.setText(this.getDate());
    }

    public void show(View view){
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        // This replaces the soft input mode set on the line above, so ADJUST_RESIZE is the one
        // left in effect.
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.showAtLocation(view, Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM,0, 0);
        // Dims the host window after showing the popup. Every dismissal sets the alpha back to 1.
        this.backgroundAlpha(0.5f);
    }

    public void setOnDateTimeChangedListener(OnDateTimeChangedListener l){
        this.mOnDateTimeChangedListener=l;
    }
    public void setOnDateTimeEndListener(OnDateTimeEndListener l){
        this.mOnDateTimeEndListener=l;
    }

    /**
     * Fires after each date or time edit with the full "yyyy-MM-dd HH:mm" string.
     */
    public interface OnDateTimeChangedListener{
        public void onDateTimeChange(String date);

    }
    /**
     * Fires once per OK tap, after dismissal, with the same format.
     */
    public interface OnDateTimeEndListener{
        public void onDateTimeEnd(String date);
    }
}
