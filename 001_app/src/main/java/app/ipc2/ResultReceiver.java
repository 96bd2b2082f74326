/*
 * A Parcelable callback that travels as a binder. Writing it to a parcel lazily creates one
 * ReceiverStub and writes that stub's binder. Reading it back turns the binder into an
 * IResultReceiver through asInterface. Results arriving at the stub reach onReceiveResult, posted
 * to the handler when one is set or called directly otherwise.
 */
package app.ipc2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class ResultReceiver implements Parcelable {
    public static final Creator<ResultReceiver> CREATOR = new Creator<ResultReceiver>() {
        @Override
        public ResultReceiver createFromParcel(Parcel parcel) {
            return new ResultReceiver(parcel);
        }

        @Override
        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };
    final Handler handler;
    final boolean isLocal;
    IResultReceiver receiver;

    class ReceiverStub extends IResultReceiver.ResultReceiverStub {
        ReceiverStub() {
        }

        @Override
        public void onResult(int resultCode, Bundle resultData) {
            // A receiver built from a parcel has a null handler, so the result is delivered at
            // once on the thread that made the call.
            if (ResultReceiver.this.handler != null) {
                ResultReceiver.this.handler.post(ResultReceiver.this.new ResultRunnable(resultCode, resultData));
            } else {
                ResultReceiver.this.onReceiveResult(resultCode, resultData);
            }
        }
    }

    class ResultRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            ResultReceiver.this.onReceiveResult(this.resultCode, this.resultData);
        }
    }

    /**
     * Does nothing by default; subclasses override it to handle results.
     */
    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Synchronized so concurrent writes share one lazily created stub rather than each
        // creating its own.
        synchronized (this) {
            if (this.receiver == null) {
                this.receiver = new ReceiverStub();
            }
            dest.writeStrongBinder(this.receiver.asBinder());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    ResultReceiver(Parcel in) {
        this.isLocal = false;
        this.handler = null;
        // Within one process asInterface hands back the original ReceiverStub, so results go to
        // the sender's onReceiveResult. From another process the result is a proxy.
        this.receiver = IResultReceiver.ResultReceiverStub.asInterface(in.readStrongBinder());
    }
}
