// Stand-in for the RxPermissions library (com.github.tbruyelle:rxpermissions, RxJava 2 flavour):
// asks for runtime permissions through a headless child fragment and emits whether all were
// granted.
package com.tbruyelle.rxpermissions2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class RxPermissions {

    private static final String TAG = "RxPermissions";

    private final Fragment host;

    public RxPermissions(@NonNull Fragment fragment) {
        host = fragment;
    }

    /**
     * On subscribe (main thread): emits true at once if every permission is already granted,
     * otherwise asks the system and emits true only if the user granted all of them.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(emitter -> {
            Context context = host.getContext();
            if (context == null) {
                emitter.onError(new IllegalStateException("RxPermissions: fragment is not attached"));
                return;
            }
            boolean granted = allGranted(context, permissions);
            // Before Android 6 permissions are fixed at install time, so there is nothing to ask.
            if (granted || Build.VERSION.SDK_INT < 23) {
                emitter.onNext(granted);
                emitter.onComplete();
                return;
            }
            requester().ask(permissions, emitter);
        });
    }

    private static boolean allGranted(Context context, String[] permissions) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private RequestFragment requester() {
        FragmentManager fm = host.getChildFragmentManager();
        RequestFragment f = (RequestFragment) fm.findFragmentByTag(TAG);
        if (f == null) {
            f = new RequestFragment();
            fm.beginTransaction().add(f, TAG).commitNowAllowingStateLoss();
        }
        return f;
    }

    /** Headless fragment that makes the request and receives the answer. */
    public static class RequestFragment extends Fragment {
        private final Map<Integer, ObservableEmitter<Boolean>> waiting = new HashMap<>();
        private int nextCode = 1;

        void ask(String[] permissions, ObservableEmitter<Boolean> emitter) {
            // Fragment request codes must fit in 16 bits.
            int code = nextCode;
            nextCode = nextCode % 0xFFFF + 1;
            waiting.put(code, emitter);
            requestPermissions(permissions, code);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            ObservableEmitter<Boolean> emitter = waiting.remove(requestCode);
            if (emitter == null) {
                return;
            }
            // An empty result means the request was interrupted: treat it as refused.
            boolean granted = grantResults.length > 0;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            emitter.onNext(granted);
            emitter.onComplete();
        }
    }
}
