// IkdxPlayerService.aidl
package com.android.kdxmediaplayer;

import com.android.kdxmediaplayer.ICallback;

interface IkdxPlayerService {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat,
            double aDouble, String aString);

    void kdxInit();
    void kdxSetDataSource(String videopath);
    void kdxPlayerStart();
    void kdxPlayerPause();
    void kdxPlayerStop();
    void kdxplayPicture(String picpath, int duration);
    void registerListener(ICallback callBack);
    void unRegisterListener(ICallback callBack);
    void doInBackGround(String result);
}
