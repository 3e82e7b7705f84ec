package cn.m4399.operate;

/**
 * 游戏圈入口：name 是打开游戏盒圈子的 action，description 是圈子的网页地址
 */
public interface CircleInfo {
    /**
     * Per the type comment this returns the box action that opens the circle, not a display name.
     */
    String getName();

    String getDescription();
}
