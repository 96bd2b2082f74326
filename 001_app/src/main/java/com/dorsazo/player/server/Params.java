/*
 * Carries a screen key and id, a launcher thumbnail URL, a start IM message and a rotation as
 * fields marked for ParcelModel parceling.
 */
package com.dorsazo.player.server;

import app.parcel.ParcelModel;

public class Params extends ParcelModel {
    @ParcelField
	public String screenKey;
    @ParcelField
    public long screenId;
    @ParcelField
    public String launcherThumbUrl;
    @ParcelField
    public String startImMessage;
    @ParcelField
    public int rotation;
}
