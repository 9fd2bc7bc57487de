/*
 * Shows a list popup anchored at the bottom of the window that lets the user pick one item of a
 * generic list. Each row's text comes from a Transformer's getName. Tapping a row hands that item
 * to the OnClickListener and dismisses the popup. The OK button and touches outside or above the
 * list container also dismiss the popup. When selectCurrent is on, they first report the item at
 * index current - 1, so a preselected value can be confirmed without touching the list. The popup
 * and its adapter share one items list, and getListWindow builds such a popup from DropItem
 * entries.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.model.DropItem;
import com.welnerio.cl.yj.model.KeyValuePair;
import com.welnerio.cl.yj.model.ViewHolder;
import com.welnerio.cl.yj.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class DlistPickerPopupWindow<T> extends PopupWindow {

    private Context mContext;
    private OnClickListener<T> mOnClickListener;
    private LayoutInflater layoutInflater;
    private ListView listview;
    private RelativeLayout dpcontainer;
    /**
     * The adapter receives this same list object, so the constructor fills the rows by adding to
     * it and calling notifyDataSetChanged.
     */
    private List<T> items = new ArrayList<T>();
    /**
     * current is 1-based. When selectCurrent is set, the OK button and outside taps report the
     * item at current - 1. It is set only when current is between 1 and the item count.
     */
    private int current =0;
    private boolean selectCurrent=false;


    private DlistAdapter<T> adapter;
    private Transformer<T> transformer;

    /**
     * Sets the host window back to full opacity on every dismissal.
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
        // Only an Activity context has a window to adjust. Any other context leaves this method
        // without effect.
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = bgAlpha;
            activity.getWindow().setAttributes(lp);
        }
    }
    /**
     * No picks are reported until setOnClickListener is called.
     */
    public static <T,K extends  Object>  DlistPickerPopupWindow build(Context context, String title, List<K> list, Transformer<K> transformer) {
        // selectCurrent stays false, so OK and outside touches only close the popup.
        return new DlistPickerPopupWindow<K>(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, title, list, transformer);
    }
    public static <T,K extends  Object>  DlistPickerPopupWindow build(Context context, String title, List<K> list, Transformer<K> transformer, OnClickListener onClickListener) {
        // No current item is set, so only a tapped row reports a pick.
        DlistPickerPopupWindow<K> popupWindow = new DlistPickerPopupWindow<K>(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, title, list, transformer);
        popupWindow.setOnClickListener(onClickListener);
        return popupWindow;
    }

    public static <T,K extends  Object>  DlistPickerPopupWindow build(Context context, String title, List<K> list, int current,Transformer<K> transformer, OnClickListener onClickListener) {
        // current is 1-based. For example, with 3 items and current 2, OK reports the item at
        // index 1. A current of 0 or 4 leaves selectCurrent off.
        DlistPickerPopupWindow<K> popupWindow = new DlistPickerPopupWindow<K>(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, title, list, transformer);
        popupWindow.setOnClickListener(onClickListener);
        popupWindow.setCurrent(current);
        // Turns on reporting of the current item when the popup is closed by OK or an outside tap,
        // when there is such an item.
        popupWindow.setSelectCurrent(list != null && current >= 1 && current <= list.size());
        return popupWindow;
    }

    /**
     * 获取弹出的选择列表
     */
    public static DlistPickerPopupWindow<KeyValuePair> getListWindow(Context context,List<DropItem> dropItems,int current,String title,OnClickListener<KeyValuePair> onClickListener){
        // Each DropItem becomes a KeyValuePair of its name and id in the same order, so current
        // keeps its meaning across the conversion. A null dropItems makes the loop throw
        // NullPointerException.
        List<KeyValuePair> items = new ArrayList<KeyValuePair>();
        for (DropItem dropItem : dropItems) {
            items.add(new KeyValuePair(dropItem.getName(),dropItem.getId()));
        }
        // Maps getId to the pair's value and getName to its name, so rows show the names.
        return build(context, title, items, current,new Transformer<KeyValuePair>() {
            @Override
            public String getId(KeyValuePair obj) {
                return obj.getValue();
            }

            @Override
            public String getName(KeyValuePair obj) {
                return obj.getName();
            }
        }, onClickListener);
    }
    /**
     * The caller's list is copied into items by addAll, so later changes to the caller's list do
     * not appear unless they are passed through setItems.
     */
    public DlistPickerPopupWindow(final Context context, int width, int height,final String title, List<T> list, Transformer<T> transformer) {
        this.mContext = context;
        this.setFocusable(true);
        this.setTouchable(true);
        this.setOutsideTouchable(true);
        /*----弹窗加载布局文件----*/
        final View view = LayoutInflater.from(mContext).inflate(R.layout.popup_dlist_picker, null);
        this.setContentView(view);
        /*----窗口管理器---*/
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.setWidth(width);
        this.setHeight(height);
        this.setAnimationStyle(R.style.animation_popup);
        layoutInflater = LayoutInflater.from(mContext);

        dpcontainer = view.findViewById(R.id.re_container);

        listview = dpcontainer.findViewById(R.id.listView);
        // The adapter starts over the still-empty items list, which is filled near the end of this
        // constructor.
        adapter = new DlistAdapter<T>(mContext, items, transformer);

        listview.setAdapter(adapter);
        TextView tv_title = dpcontainer.findViewById(R.id.tv_title);
        // When no title is given, the title falls back to "选择".
        if(tv_title!=null && StringUtil.isNotNullOrEmpty(title)){
            tv_title.setText(title);
        }else{
            tv_title.setText("选择");
        }
        TextView tv_ok = dpcontainer.findViewById(R.id.tv_ok);
        if(tv_ok!=null){
            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With selectCurrent on, the item at current - 1 is reported before dismissal.
                    // Without it, OK only closes the popup.
                    if(selectCurrent){
                        T item = adapter.getItem(current-1);
                        if (mOnClickListener != null) {
                            mOnClickListener.onItemClick(item);
                        }
                    }
                    DlistPickerPopupWindow.this.dismiss();
                }
            });
        }
        // A row tap reports the item at the tapped position regardless of current, and does not
        // change current.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                T item = adapter.getItem(position);
                if (mOnClickListener != null) {
                    mOnClickListener.onItemClick(item);
                }
                DlistPickerPopupWindow.this.dismiss();
            }
        });

        // The else-if lets each event report at most once, either for ACTION_OUTSIDE or for a
        // touch above the container top. For example, with the container top at 100 px, a touch at
        // y = 30 reports the current item when selectCurrent is on, then dismisses. The event is
        // always consumed.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int height = dpcontainer.getTop();
                int y = (int) event.getY();

                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    if(selectCurrent){
                        T item = adapter.getItem(current-1);
                        if (mOnClickListener != null) {
                            mOnClickListener.onItemClick(item);
                        }
                    }
                    dismiss();
                } else if (y < height) {
                    if(selectCurrent){
                        T item = adapter.getItem(current-1);
                        if (mOnClickListener != null) {
                            mOnClickListener.onItemClick(item);
                        }
                    }
                    dismiss();
                }
                return true;
            }
        });

        // A null list leaves items empty, so the popup opens with no rows.
        if(list!=null){
            items.addAll(list);
            adapter.notifyDataSetChanged();
        }
        this.transformer = transformer;
        this.setOnDismissListener(dismissListener);
    }

    /**
     * Builds the rows for the popup's list. Each row is inflated once and reused through
     * convertView, and its label is the transformer's getName of the item.
     */
    public static  class DlistAdapter<T> extends BaseAdapter {
        private Context context;
        private List<T> items;
        private Transformer<T> transformer;
        public DlistAdapter(Context context, List<T> items, Transformer<T> transformer) {
            this.context = context;
            this.items = items;
            this.transformer=transformer;
        }

        @Override
        public int getCount() {
            // The count follows the shared list, so it reflects additions as soon as the adapter
            // is notified.
            return this.items.size();
        }

        @Override
        public T getItem(int position) {
            return items.get(position);

        }

        @Override
        public long getItemId(int position) {
            // The row id is its position, and it matches the id passed to the item click handler.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView = LayoutInflater.from(this.context).inflate(R.layout.layout_item_dlist,parent,false);
            }
            T item=getItem(position);
            transformer.getId(item);
            String name = transformer.getName(item);
            TextView tv_title = ViewHolder.get(convertView,R.id.tv_title);
            if(tv_title!=null){
                tv_title.setText(name);
            }
            return convertView;
        }
    }
    /**
     * Returns the list object the popup and adapter hold, not a copy. Changes made to it show up
     * after the adapter is notified.
     */
    public List<T> getItems(){
        return this.items;
    }

    /**
     * The caller's list becomes the list for both the popup and the adapter. current and
     * selectCurrent are kept, so current - 1 then indexes the new list.
     */
    public void setItems(List<T> items){
        this.items=items;
        adapter.items=items;
        adapter.notifyDataSetChanged();
    }

    /**
     * Places the popup at the bottom centre of view's window without dimming the background. Of
     * the two soft input modes set here, only the second, ADJUST_RESIZE, remains in effect.
     */
    public void show(View view) {
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.showAtLocation(view,Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM, 0, 0);
    }

    public void setOnClickListener(OnClickListener<T> l) {
        this.mOnClickListener = l;
    }


    /**
     * Receives either the tapped row's item or, for OK and outside touches, the item at current -
     * 1.
     */
    public interface OnClickListener<T> {
        public void onItemClick(T item);
    }

    /**
     * getName supplies each row's text. In getListWindow, getId returns the pair's value.
     */
    public interface Transformer<T>{
        public String getId(T obj);
        public String getName(T obj);
    }

    public int getCurrent() {
        return current;
    }

    /**
     * This does not change selectCurrent. The build overload that takes current sets both
     * together.
     */
    public void setCurrent(int current) {
        this.current = current;
    }

    public boolean isSelectCurrent() {
        return selectCurrent;
    }

    /**
     * When set to true, OK and outside touches read adapter item current - 1, so current must lie
     * between 1 and the item count at that time.
     */
    public void setSelectCurrent(boolean selectCurrent) {
        this.selectCurrent = selectCurrent;
    }
}
