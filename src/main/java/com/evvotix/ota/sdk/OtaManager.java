/*
 * Binds to an OTA service in another package and gives the registered listeners an OtaProxy built
 * around the remote interface once it connects. Construction does not bind, so a caller registers
 * an IOtaManagerListener and then calls connect, which either binds or, when already connected,
 * repeats connect(proxy) to each listener. A disconnect notifies the listeners and drops the
 * proxy, while binder death drops it and rebinds without notifying them. Refused binds are retried
 * on the main thread after REBIND_TIME ms.
 */
package com.evvotix.ota.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class OtaManager {

    private static final String TAG = "OtaManager";

    /**
     * Static lock guarding listenerList, held while iterating so that registering or unregistering
     * cannot change the list during callbacks.
     */
    private static final Object mLock = new Object();

    //绑定的服务包名
    private static final String PACKAGE_NAME = "com.evvotix.ota.service";

    //绑定的服务类
    private static final String SERVICE_NAME = "com.evvotix.ota.service.OtaService";

    private Context mContext;

    private IOtaService mService = null;

    private List<IOtaManagerListener> listenerList = new ArrayList<IOtaManagerListener>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set on the first getInstance call, so only the first context's application context is kept.
     */
    private static OtaManager instance = null;

    private static final int REBIND_TIME = 3000;

    /**
     * Rebuilt on the next connection after a death or disconnect has set it to null.
     */
    private OtaProxy proxy = null;

    private OtaManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static OtaManager getInstance(Context context) {
        if (instance == null) {
            instance = new OtaManager(context);
        }
        return instance;
    }

    /**
     * Clears both the interface and the proxy, then rebinds; the listeners receive no disconnect
     * call on this path.
     */
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.w(TAG, "binderDied");
            if (null == mService) {
                return;
            }
            Log.w(TAG, "unlinkToDeath");
            mService.asBinder().unlinkToDeath(deathRecipient, 0);
            mService = null;
            if (proxy != null) {
                proxy = null;
            }
            bindService();
        }
    };

    /**
     * While connected this only repeats the connect callback with the existing proxy, so a
     * listener registered after the connection still receives it.
     */
    public synchronized void connect() {
        Log.i(TAG, "connectbinder");
        if (mService == null) {
            bindService();
        } else if (proxy != null) {
            synchronized (mLock) {
                for (IOtaManagerListener l : listenerList) {
                    Log.i(TAG, "callback.connect");
                    l.connect(proxy);
                }
            }
        }
    }

    ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "begin to bind service");
            mService = IOtaService.Stub.asInterface(service);
            Log.i(TAG, "begin to bind service  mService=" + mService);

            if (mService != null) {
                try {
                    mService.asBinder().linkToDeath(deathRecipient, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Because death and disconnect null the proxy, each new connection normally gets a
                // new one.
                if (proxy == null) {
                    proxy = new OtaProxy(mService);
                }
                synchronized (mLock) {
                    for (IOtaManagerListener l : listenerList) {
                        Log.e(TAG, "callback.connect");
                        l.connect(proxy);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "begin to unbind service,mService=" + mService);
            // Listeners are told before the interface and proxy are cleared.
            synchronized (mLock) {
                for (IOtaManagerListener l : listenerList) {
                    l.disconnect();
                }
            }
            mService = null;
            proxy = null;
        }

    };

    /**
     * A refused bind schedules another attempt REBIND_TIME ms later, repeating until the bind is
     * accepted.
     */
    private void bindService() {
        if (mContext == null || mService != null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setClassName(PACKAGE_NAME, SERVICE_NAME);
        boolean binded = mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!binded) {
            mHandler.postDelayed(mReBindService, REBIND_TIME);
        }
    }

    private final Runnable mReBindService = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "rebind service...");
            bindService();
        }
    };

    /**
     * Null and listeners already in the list are ignored, and registering does not connect by
     * itself.
     */
    public synchronized void registerListener(IOtaManagerListener listener) {
        synchronized (mLock) {
            if (listener != null && !listenerList.contains(listener)) {
                listenerList.add(listener);
            }
        }
    }

    /**
     * A listener not in the list leaves it unchanged.
     */
    public synchronized void unregisterListener(IOtaManagerListener listener) {
        synchronized (mLock) {
            if (listener != null && listenerList.contains(listener)) {

                listenerList.remove(listener);
            }
        }
    }
}
