/*
 * Binds, from one process-wide instance, to a download service in another package and forwards
 * download requests to it over binder. Construction starts the bind, and until onServiceConnected
 * stores the remote interface in mService every call returns INVALID, false or null. initDownload
 * wraps the caller's Listener in a binder callback and returns an id, which start, pause and
 * release then take. A refused bind is retried on the main thread after REBIND_TIME ms, and a
 * death recipient clears mService and rebinds when the remote process dies.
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

import java.util.HashMap;
import java.util.Map;

public class OtaDownloadManager {

    private static final String TAG = "OtaDownloadManager";

    /**
     * Created lazily under the class lock in getInstance and never reset.
     */
    private static OtaDownloadManager instance = null;
    Map<Listener, IOtaDownloadListener> listenerMap = new HashMap<Listener, IOtaDownloadListener>();
    private Context mContext;
    /**
     * Main-looper handler, so bind retries run on the main thread whatever thread first failed to
     * bind.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private static final int REBIND_TIME = 1000;
    //绑定的服务包名
    private static final String PACKAGE_NAME = "com.evvotix.ota.service";

    //绑定的服务类
    private static final String SERVICE_NAME = "com.evvotix.ota.service.OtaDownloadService";

    /**
     * Null until onServiceConnected and again after a disconnect or binder death; each public
     * method checks it before any remote call.
     */
    private IOtaDownloadService mService = null;

    /**
     * Returned by initDownload when there is no service or listener, or when the remote call
     * throws; start, pause and release reject any negative id such as this one.
     */
    public final static int INVALID = -1;

    /**
     * Keeping the application context means the singleton holds no activity, and binding begins at
     * once.
     */
    private OtaDownloadManager(Context context) {
        mContext = context.getApplicationContext();
        connect();
    }

    /**
     * Only the first context's application context is kept; later contexts are ignored.
     */
    public static synchronized OtaDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new OtaDownloadManager(context);
        }
        return instance;
    }

    /**
     * Returns the id the service assigns, which is then passed to start, pause and release;
     * without a bound service or a listener the service is not called.
     */
    public synchronized int initDownload(final DownloadInfoPacket packet, final Listener listener) {
        if (mService != null && listener != null) {
            try {
                // A fresh stub per call relays each service callback straight to listener,
                // arriving as an incoming binder call rather than on the main thread.
                return mService.initDownload(packet, new IOtaDownloadListener.Stub() {

                    @Override
                    public void onFailure(DownloadInfoPacket info) throws RemoteException {
                        listener.onFailure(info);
                    }

                    @Override
                    public void onPaused(DownloadProPacket info) throws RemoteException {
                        listener.onPaused(info);
                    }

                    @Override
                    public void onProcess(DownloadProPacket progress) throws RemoteException {
                        listener.onProcess(progress);
                    }

                    @Override
                    public void onSuccess(DownloadInfoPacket info) throws RemoteException {
                        listener.onSuccess(info);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                return INVALID;
            }
        }
        return INVALID;
    }

    /**
     * False for a negative id, an unbound service or a thrown exception, otherwise the service's
     * own answer.
     */
    public synchronized boolean start(int id) {
        if (id < 0) {
            Log.e(TAG, "start id is invalid. id =" + id);
            return false;
        }
        boolean res = false;
        if (mService != null) {
            try {
                res = mService.start(id);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return res;
    }

    /**
     * Same checks and failure results as start, with the answer taken from the service's pause.
     */
    public synchronized boolean pause(int id) {
        if (id < 0) {
            Log.e(TAG, "pause id is invalid. id =" + id);
            return false;
        }
        boolean res = false;
        if (mService != null) {
            try {
                res = mService.pause(id);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return res;
    }

    /**
     * Same checks and failure results as start, with the answer taken from the service's release.
     */
    public synchronized boolean release(int id) {
        if (id < 0) {
            Log.e(TAG, "pause id is invalid. id =" + id);
            return false;
        }
        boolean res = false;
        if (mService != null) {
            try {
                res = mService.release(id);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return res;
    }


    /**
     * Null when unbound or when the remote call throws.
     */
    public String getPolicyDir() {
        String policyDir = null;
        if (mService != null) {
            try {
                policyDir = mService.getPolicyDir();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return policyDir;
    }


    /**
     * Returns the service's package directory, with the same null cases as getPolicyDir.
     */
    public String getPackageName() {
        String packageDir = null;
        if (mService != null) {
            try {
                packageDir = mService.getPackageDir();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return packageDir;
    }

    /**
     * Detaches itself from the dead binder, clears mService so later calls return their failure
     * values at once, then starts a fresh bind.
     */
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.w(TAG, "binderDied");
            // Nothing to do if onServiceDisconnected already cleared the reference.
            if (null == mService) {
                return;
            }
            Log.w(TAG, "unlinkToDeath");
            mService.asBinder().unlinkToDeath(deathRecipient, 0);
            mService = null;
            bindService();
        }
    };

    private void connect() {
        Log.i(TAG, "connectbinder");
        if (mService == null) {
            bindService();
        }
    }

    /**
     * One connection object is shared by every bind attempt, so all connection events for this
     * manager arrive here.
     */
    ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "begin to bind service");
            mService = IOtaDownloadService.Stub.asInterface(service);
            Log.i(TAG, "begin to bind service  mService=" + mService);

            if (mService != null) {
                try {
                    // The death link is what triggers the rebind when the service process crashes;
                    // a RemoteException here is only logged.
                    mService.asBinder().linkToDeath(deathRecipient, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "begin to unbind service,mService=" + mService);
            // Only clears the reference; no rebind is started from here.
            mService = null;
        }

    };

    /**
     * Returns early without a context or while connected; when bindService returns false a retry
     * is posted, and this repeats until the bind is accepted.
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

    public interface Listener {
        void onFailure(DownloadInfoPacket info);

        void onSuccess(DownloadInfoPacket info);

        void onProcess(DownloadProPacket progress);

        void onPaused(DownloadProPacket info);
    }
}
