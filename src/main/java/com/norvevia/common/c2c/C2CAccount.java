/*
 * Holds a uid and password pair that can be passed through a Parcel, masks the password in
 * toString, and compares accounts by both fields.
 */
package com.norvevia.common.c2c;

import android.os.Parcel;
import android.os.Parcelable;

public class C2CAccount implements Parcelable{
    private String uid = "";
    private String password = "";

    public C2CAccount(){}

    /**
     * Stores both arguments as given, unlike the setters, which replace null with "".
     * createFromParcel also goes through this constructor.
     */
    public C2CAccount(String uid, String password){
        this.uid = uid;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid == null ? "" : uid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    @Override
    public void writeToParcel(Parcel out, int flags){
       out.writeString(uid);
       out.writeString(password);
    }

    public static final Parcelable.Creator<C2CAccount> CREATOR = new Parcelable.Creator<C2CAccount>() {

        public C2CAccount createFromParcel(Parcel in) {
            String uid = in.readString();
            String password = in.readString();

            return new C2CAccount(uid, password);
        }

        public C2CAccount[] newArray(int size) {
            return new C2CAccount[size];
        }
    };

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public String toString(){
        // Only the uid is printed; the password is always shown as asterisks.
        String str = "print the "+ C2CAccount.class.getSimpleName()+" content ...";
        str += ">> account = " + this.uid;
        str += ">> password = ****";

        return str;
    }

    @Override
    public boolean equals(Object obj){
        if(obj != null && obj instanceof C2CAccount){
            C2CAccount target = (C2CAccount) obj;
            // Two accounts are equal only when both the uid and the password match exactly.
            if(target.uid.equals(this.uid) && target.password.equals(this.password)){
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode(){
        // Hashes the uid and password joined together, so equal accounts always give equal hashes.
        return (this.uid + this.password).hashCode();
    }
}
