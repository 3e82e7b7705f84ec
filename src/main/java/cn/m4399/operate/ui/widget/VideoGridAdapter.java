package cn.m4399.operate.ui.widget;

import android.content.Context;

import java.util.List;

import cn.m4399.operate.VideoItem;

/**
 * 首页视频宫格：封面加标题
 */
public class VideoGridAdapter extends GridItemAdapter<VideoItem> {

    public VideoGridAdapter(Context context, List<VideoItem> items) {
        super(context, items);
    }
}
