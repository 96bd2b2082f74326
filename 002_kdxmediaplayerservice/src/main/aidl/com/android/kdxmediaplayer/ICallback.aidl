// ICallback.aidl
package com.android.kdxmediaplayer;

interface ICallback {
    void callBack(String result);
}
