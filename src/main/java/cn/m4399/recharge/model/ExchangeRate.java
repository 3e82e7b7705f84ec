/*
 * Immutable ratio and unit name; a ratio of 10 means 1 yuan buys 10 units.
 */
package cn.m4399.recharge.model;

/**
 * 游戏币兑换比例：1 元 = ratio 个 unit
 */
public class ExchangeRate {
    private int ratio;
    private String unit;

    public ExchangeRate(int ratio, String unit) {
        this.ratio = ratio;
        this.unit = unit;
    }

    public int getRatio() {
        return ratio;
    }

    public String getUnitName() {
        return unit;
    }
}
