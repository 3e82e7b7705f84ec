/*
 * Binds recommended game items to GridItemAdapter's shared image-and-title cell without changes.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;

import java.util.List;

import cn.m4399.operate.GameItem;

/**
 * 首页推荐游戏宫格：图标加名称
 */
public class GameGridAdapter extends GridItemAdapter<GameItem> {

    public GameGridAdapter(Context context, List<GameItem> items) {
        super(context, items);
    }
}
