/*
 * Defines a player service that can be called over Binder, together with the server-side stub that
 * decodes incoming transactions. The stub registers itself under an interface descriptor, checks
 * that descriptor on every user transaction, and routes codes 1 to 5 to play, getPlayerState,
 * getCurrentItemId, getPlayItems and getCurrentTitle. ParcelUtil writes and reads Parcelables with
 * an int presence flag in front of each one, and writes lists with a leading count, using -1 for a
 * null list.
 */
package app.ipc;

import android.os.IBinder;
import android.os.Parcelable;

import com.dorsazo.player.client.data.PlayInfo;

import java.util.List;

public interface PlayerService extends android.os.IInterface
{
    void play(PlayInfo playInfo, PlayCachedItemListener listener);
    java.lang.String getPlayerState();
    java.lang.String getCurrentItemId();
    java.util.List getPlayItems();
    java.lang.String getCurrentTitle();

    abstract class PlayerServiceStub extends android.os.Binder implements PlayerService
    {
        /** Construct the stub at attach it to the interface. */

        public PlayerServiceStub()
        {
            // attachInterface lets queryLocalInterface on this binder return the stub itself to
            // callers in the same process.
            this.attachInterface(this, "com.dorsazo.player.client.IPlayerServiceNew");
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            // Only user transaction codes carry the descriptor header; system codes such as
            // INTERFACE_TRANSACTION skip the check, and a mismatched descriptor makes
            // enforceInterface throw.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.dorsazo.player.client.IPlayerServiceNew");
            }
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    // Answers a descriptor query by writing the descriptor string into the reply.
                    reply.writeString("com.dorsazo.player.client.IPlayerServiceNew");
                    return true;
                }
                case 1:
                {
                    PlayInfo _arg0;
                    // PlayInfo is read before the listener binder, so the caller must write them
                    // in that order; nothing at all is written to reply for play, not even
                    // writeNoException.
                    _arg0 = (PlayInfo) ParcelUtil.readParcelable(data, PlayInfo.CREATOR);
                    PlayCachedItemListener _arg1;
                    _arg1 = PlayCachedItemListener.PlayCachedItemListenerStub.asInterface(data.readStrongBinder());
                    this.play(_arg0, _arg1);
                    return true;
                }
                case 2:
                {
                    java.lang.String _result = this.getPlayerState();
                    // The exception header goes before the result, so the caller reads the header
                    // first and then the string.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 3:
                {
                    java.lang.String _result = this.getCurrentItemId();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 4:
                {
                    java.util.List _result = this.getPlayItems();
                    reply.writeNoException();
                    // Each item carries its own presence flag after the count.
                    ParcelUtil.writeParcelableList(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case 5:
                {
                    java.lang.String _result = this.getCurrentTitle();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            // Any other code falls through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    abstract class ParcelUtil {
        /**
         * Flag 1 means a value follows and 0 means null; readNullableParcelable reads the same
         * flag before deciding whether to call the creator.
         */
        private static void writeNullableParcelable(android.os.Parcel dest, android.os.Parcelable value, int flags) {
            if (value != null) {
                dest.writeInt(1);
                value.writeToParcel(dest, flags);
            } else {
                dest.writeInt(0);
            }
        }
        private static Object readNullableParcelable(android.os.Parcel source, android.os.Parcelable.Creator creator) {
            Object ret = null;
            if (source.readInt() != 0) {
                ret = creator.createFromParcel(source);
            }
            return ret;
        }
        static void writeParcelableList(android.os.Parcel dest, List coll, int flags) {
            writeParcelableItems(dest, coll, flags);
        }
        private static void writeParcelableItems(android.os.Parcel dest, List coll, int flags) {
            if (coll == null) {
                dest.writeInt(-1);
            } else {
                int count = coll.size();
                dest.writeInt(count);
                for (int i=0; i<count; i++) {
                    // Every element must be Parcelable or the cast throws; null elements are
                    // written as flag 0, e.g. [a, null] writes 2, 1, a's data, 0.
                    Parcelable value = (Parcelable) coll.get(i);
                    writeNullableParcelable(dest, value, flags);
                }
            }
        }
        static Object readParcelable(android.os.Parcel source, android.os.Parcelable.Creator creator) {
            return readNullableParcelable(source, creator);
        }
    }
}
