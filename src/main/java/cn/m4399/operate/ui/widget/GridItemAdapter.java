/*
 * Renders any GridItem as a cell with a title and an image loaded by URL through the shared
 * ImageLoader; GameGridAdapter and VideoGridAdapter bind their item types to it.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import cn.m4399.operate.GridItem;
import cn.m4399.operate.ResourceUtils;

/**
 * 首页图片宫格（推荐游戏、视频）：图片加标题
 */
public class GridItemAdapter<T extends GridItem> extends ItemListAdapter<T> {

    GridItemAdapter(Context context, List<T> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell gets both title and image set again, so content left from its previous
        // position is replaced.
        View view = inflate("m4399_ope_index_grid_item", convertView, parent);
        T item = getItem(position);
        ((TextView) view.findViewById(ResourceUtils.getId("m4399_ope_grid_item_title"))).setText(item.getTitle());
        ImageLoader.getInstance().displayImage(item.getImageUrl(),
                (ImageView) view.findViewById(ResourceUtils.getId("m4399_ope_grid_item_img")));
        return view;
    }
}
