/*
 * Carries only a state and id under "response"; the SDK's confirmation also holds client and
 * payment details.
 */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the PayPal SDK's PaymentConfirmation: the {"response":{"state","id"}} of a payment.
 */
public class PaymentConfirmation implements Parcelable {
    private final String state;
    private final String id;

    PaymentConfirmation(String state, String id) {
        this.state = state;
        this.id = id;
    }

    public JSONObject toJSONObject() {
        try {
            return new JSONObject().put("response", new JSONObject().put("state", state).put("id", id));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(state);
        dest.writeString(id);
    }

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel in) {
            return new PaymentConfirmation(in.readString(), in.readString());
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };
}
