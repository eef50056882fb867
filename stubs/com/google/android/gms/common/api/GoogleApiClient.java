// Stand-in for Google Play services' GoogleApiClient, with no Play services to connect to: a client
// built with enableAutoManage is connected at once (nothing can fail, so the
// OnConnectionFailedListener is never called) and stays so until disconnect.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    private FragmentActivity managingActivity;
    private boolean connected;

    private GoogleApiClient(FragmentActivity managingActivity) {
        this.managingActivity = managingActivity;
        connected = managingActivity != null;
    }

    public boolean isConnected() {
        return connected;
    }

    public void stopAutoManage(FragmentActivity activity) {
        if (managingActivity == activity) {
            managingActivity = null;
        }
    }

    public void disconnect() {
        connected = false;
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private FragmentActivity managingActivity;

        public Builder(Context context) {
        }

        public Builder enableAutoManage(FragmentActivity activity,
                OnConnectionFailedListener unresolvedConnectionFailedListener) {
            managingActivity = activity;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            Log.d("GoogleApiClient", "addApi " + api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(managingActivity);
        }
    }
}
