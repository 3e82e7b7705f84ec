/*
 * Base adapter that holds a replaceable list and recycles or inflates cell views by layout name;
 * subclasses write getView using inflate and getItem.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import cn.m4399.operate.ResourceUtils;

/**
 * 首页宫格适配器的共同部分：一个列表的数据，条目视图按布局名加载
 */
public abstract class ItemListAdapter<T> extends BaseAdapter {
    private final Context context;
    private List<T> items;

    ItemListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Swaps in the whole list and triggers a redraw. The list is kept as given, so it must not be
     * null, because getCount reads its size.
     */
    public void setData(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change meaning after setData.
        return position;
    }

    /**
     * 复用 convertView，没有时加载布局 layoutName
     */
    View inflate(String layoutName, View convertView, ViewGroup parent) {
        return convertView != null ? convertView : LayoutInflater.from(context)
                .inflate(ResourceUtils.getLayoutId(layoutName), parent, false);
    }
}
