package app.launch;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message between the player and the launcher (com.dorsazo.launch): an action (its "method")
 * and its data as JSON text (its "params"). Travels through LaunchService.sendParams and back to
 * LaunchClient in the "params" entry of a Bundle.
 */
public class JsMessage implements Parcelable {
    private String action;
    private String data;

    public JsMessage() {
    }

    protected JsMessage(Parcel in) {
        action = in.readString();
        data = in.readString();
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setMethod(String method) {
        setAction(method);
    }

    public void setParams(String params) {
        setData(params);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action);
        dest.writeString(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<JsMessage> CREATOR = new Creator<JsMessage>() {
        @Override
        public JsMessage createFromParcel(Parcel in) {
            return new JsMessage(in);
        }

        @Override
        public JsMessage[] newArray(int size) {
            return new JsMessage[size];
        }
    };

    @Override
    public String toString() {
        return "JsMessage{action=" + action + ", data=" + data + "}";
    }
}
