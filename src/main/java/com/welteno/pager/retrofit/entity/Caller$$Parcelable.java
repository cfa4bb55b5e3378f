/*
 * Wraps a Caller so it can travel in an Android Parcel, tracking instances through Parceler's
 * IdentityCollection. The first time an instance is written, it gets an identity key followed by
 * TIME, CALLER_ID, TOKEN, SEQ, MAC and NAME. A repeat write sends only the key. read must consume
 * values in exactly the order write produces them, so the two methods have to change together.
 */
package com.welteno.pager.retrofit.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Caller$$Parcelable
    implements Parcelable, ParcelWrapper<Caller>
{

    private Caller caller;
    public final static Caller$$Parcelable.Creator<Caller$$Parcelable> CREATOR = new Caller$$Parcelable.Creator<Caller$$Parcelable>() {


        public Caller$$Parcelable createFromParcel(Parcel parcel) {
            return new Caller$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public Caller$$Parcelable[] newArray(int size) {
            return new Caller$$Parcelable[size] ;
        }

    }
    ;

    public Caller$$Parcelable(Caller caller) {
        this.caller = caller;
    }

    public int describeContents() {
        return  0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        write(caller, parcel, flags, new IdentityCollection());
    }

    public static void write(Caller caller, Parcel parcel, int flags, IdentityCollection identityMap) {
        // A Caller already written in this pass is sent as its key alone; getKey gives -1 for one
        // not yet seen.
        int key = identityMap .getKey(caller);
        if (key != -1) {
            parcel .writeInt(key);
        } else {
            parcel .writeInt(identityMap .put(caller));
            parcel .writeString(caller .TIME);
            parcel .writeString(caller .CALLER_ID);
            parcel .writeString(caller .TOKEN);
            // A null SEQ is written as the marker -1 with no value; otherwise the marker 1
            // precedes the number, and read tells the two apart by sign.
            if (caller .SEQ == null) {
                parcel .writeInt(((int) -1 ));
            } else {
                parcel .writeInt(1);
                parcel .writeInt(caller .SEQ);
            }
            parcel .writeString(caller .MAC);
            parcel .writeString(caller .NAME);
        }
    }

    public Caller getParcel() {
        return caller;
    }

    /**
     * 
     * ParcelerRuntimeException could be thrown when deserializing
     * 
     */
    public static Caller read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel .readInt();
        // A known identity returns the instance already built. If that identity is still only
        // reserved, the instance is still being built further up the same read, so the exception
        // below is thrown.
        if (identityMap .containsKey(identity)) {
            if (identityMap .isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (Caller) identityMap .get(identity);
        }
        // The new Caller is registered under a reserved slot before its fields are read, then
        // stored under the parcel's identity once complete.
        int reservation = identityMap .reserve();
        Caller caller = new Caller();
        identityMap .put(reservation, caller);
        caller .TIME = parcel .readString();
        caller .CALLER_ID = parcel .readString();
        caller .TOKEN = parcel .readString();
        // A negative marker means SEQ was null; the number itself is read only when the marker is
        // non-negative.
        if (parcel .readInt() < 0) {
            caller .SEQ = null;
        } else {
            caller .SEQ = parcel .readInt();
        }
        caller .MAC = parcel .readString();
        caller .NAME = parcel .readString();
        identityMap .put(identity, caller);
        return caller;
    }

}
