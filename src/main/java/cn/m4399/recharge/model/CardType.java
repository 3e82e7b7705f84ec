/*
 * Plain pairing of a card type id with its display name.
 */
package cn.m4399.recharge.model;

/**
 * 充值卡种类
 */
public class CardType {
    public int typeId;
    public String name;

    public CardType(int typeId, String name) {
        this.typeId = typeId;
        this.name = name;
    }
}
