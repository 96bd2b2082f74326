/*
 * Implements c_2 by creating a_2 views bound to the app id given at construction, and by passing
 * the debugger policy to a static setter on a_2.
 */
package app.view.tbsone;

import android.content.Context;
import android.view.View;

import t7.c_2;
import t7.e_2;

public final class TbsOneViewFactory implements c_2 {
    private final String appId;

    public TbsOneViewFactory(String appId) {
        this.appId = appId;
    }

    @Override
    public final void a(e_2.a_2 policyModel) {
        com.tencent.tbs.one.impl.b.a_2.setDebuggerPolicy(policyModel);
    }

    @Override
    public final View b(Context context) {
        return new com.tencent.tbs.one.impl.b.a_2(context, this.appId);
    }
}
