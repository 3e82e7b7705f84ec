// Stand-in for China Unicom's one-key login SDK (com.unicom.xiaowo.account.shield): result callback.
package com.unicom.xiaowo.account.shield;

public interface ResultListener {
    /**
     * @param json {"resultCode":long,"resultMsg":String,"resultData":{...}}
     */
    void onResult(String json);
}
