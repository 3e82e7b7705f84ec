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
import cn.m4399.operate.VideoItem;

/**
 * 首页视频宫格：封面加标题
 */
public class VideoGridAdapter extends BaseAdapter {
    private final Context context;
    private List<VideoItem> items;

    public VideoGridAdapter(Context context, List<VideoItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setData(List<VideoItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public VideoItem getItem(int position) {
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
        VideoItem item = items.get(position);
        ((TextView) view.findViewById(ResourceUtils.getId("m4399_ope_grid_item_title"))).setText(item.getTitle());
        ImageLoader.getInstance().displayImage(item.getImageUrl(),
                (ImageView) view.findViewById(ResourceUtils.getId("m4399_ope_grid_item_img")));
        return view;
    }
}
