package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.GameItem;

/**
 * 首页推荐游戏宫格：图标加名称
 */
public class GameGridAdapter extends BaseAdapter {
    private final Context context;
    private List<GameItem> items;

    public GameGridAdapter(Context context, List<GameItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setData(List<GameItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public GameItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context)
                .inflate(ResourceUtils.getLayoutId("m4399_ope_index_grid_item"), parent, false);
        GameItem item = items.get(position);
        ((TextView) view.findViewById(ResourceUtils.getId("m4399_ope_grid_item_title"))).setText(item.getTitle());
        ImageLoader.getInstance().displayImage(item.getIconUrl(),
                (ImageView) view.findViewById(ResourceUtils.getId("m4399_ope_grid_item_img")));
        return view;
    }
}
