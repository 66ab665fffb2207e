/*
 * Fetches a device advertising identifier through MdidSdk, starting the SDK only on the first
 * acquireOaid call, and hands it to one registered receiver. The value arrives either at once as
 * "" when init reports an error, or later through the SDK listener; both paths go through
 * fireOaidReceived, which stores it and marks it resolved. Later calls to acquireOaid or
 * onOaidReceived get the stored value at once if resolved.
 */
package com.youdao.oaidutil;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.JLibrary;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;

public class OaidUtil {
    private static OaidReceiver oaidReceiver;
    private static volatile boolean oaidResolved;
    private static String oaid;
    private static volatile boolean hasRun;

    public static synchronized void acquireOaid(Context context, OaidReceiver receiver) {
        if (hasRun) {
            if (oaidResolved && receiver != null) {
                receiver.onOaidReceived(oaid);
            }
            return;
        }
        hasRun = true;
        //初始化配置文件
        JLibrary.InitEntry(context);
        // Receiver is stored before the SDK starts so an immediate error callback from
        // innerAcquireOaid reaches it; the shared class lock makes a worker-thread callback wait
        // until this method returns.
        oaidReceiver = receiver;
        innerAcquireOaid(context);
    }

    public static synchronized void onOaidReceived(OaidReceiver receiver) {
        if (oaidResolved) {
            if (receiver != null) {
                receiver.onOaidReceived(oaid);
            }
        } else {
            // Only one receiver is kept; a previous waiting one is replaced and never called.
            oaidReceiver = receiver;
        }
    }

    public static String getOaid() {
        if (oaidResolved) {
            return oaid;
        } else {
            // Failure also resolves to "", so an empty result does not tell pending apart from
            // unsupported.
            return "";
        }
    }

    private static void innerAcquireOaid(Context context) {
        int result = initMdidSdk(context);
        // 出错时立即回调空的oaid，其余情况等待SDK回调
        boolean resolved = false;
        String desc;
        if (result == 1008612) {
            desc = "不支持的设备";
        } else if (result == 1008613) {
            desc = "加载配置文件出错";
        } else if (result == 1008611) {
            desc = "不支持的设备厂商";
        } else if (result == 1008614) {
            desc = "获取接口是异步的，结果会在回调中返回，回调执行的回调可能在工作线程";
            // Here resolved means a later SDK callback is expected, so no empty value is fired
            // now.
            resolved = true;
        } else if (result == 1008615) {
            desc = "反射调用出错";
        } else {
            desc = "成功";
            resolved = true;
        }
        if (!resolved) {
            fireOaidReceived("");
        }
        Log.d(OaidUtil.class.getSimpleName(), "miit-udid acquire oaid return value: " + result + " - " + desc);
    }

    private static int initMdidSdk(Context context) {
        return MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {
            @Override
            public void OnSupport(boolean isSupport, IdSupplier supplier) {
                String oaid = "";
                if (isSupport && supplier != null) {
                    String id = supplier.getOAID();
                    // A null or empty id stays "", so receivers never get null.
                    if (id != null && !id.isEmpty()) {
                        oaid = id;
                    }
                    supplier.shutDown();
                }
                fireOaidReceived(oaid);
            }
        });

    }

    private static synchronized void fireOaidReceived(String id) {
        oaid = id;
        oaidResolved = true;
        OaidReceiver receiver = oaidReceiver;
        if (receiver != null) {
            receiver.onOaidReceived(oaid);
        }
    }

    public interface OaidReceiver {
        void onOaidReceived(String oaid);
    }
}
