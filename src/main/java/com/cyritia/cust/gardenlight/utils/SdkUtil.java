/*
 * Checks connectivity, remembers and switches the account's last local network, and deletes
 * devices or groups through the Manager singleton. A delete goes from delete to sendDelete. delete
 * turns away a target already in the static deleting set or a caller who is not owner, then
 * records the target. sendDelete works off the main thread: it registers a Manager listener and
 * sends the delete request. The listener clears the target from the set when a matching result
 * event arrives and then unregisters itself. Results reach callers through an OnBoolean callback
 * and toasts, and dialogs are posted to the main-thread handler.
 */
package com.cyritia.cust.gardenlight.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.oe.luckysdk.framework.Manager;
import com.oe.luckysdk.framework.NetworkConfig;
import com.oe.luckysdk.framework.UniId;
import com.oe.luckysdk.utils.TaskPool;
import com.cyritia.cust.gardenlight.R;
import com.cyritia.cust.gardenlight.activity.garden.EditGroup;
import com.cyritia.cust.gardenlight.constant.Global;
import com.cyritia.cust.gardenlight.entity.Target;
import com.cyritia.cust.gardenlight.response.OnBoolean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

public class SdkUtil {
    private static final String TAG = SdkUtil.class.getSimpleName();
    /**
     * Listeners told about a successful network switch, called in the order they were added.
     */
    private static ArrayList<OnSwitchNetwork> netLsnrs = new ArrayList<>();
    /**
     * Targets whose delete is in flight, shared by every caller; ProcessTarget equality uses uniId
     * and type only.
     */
    private static HashSet<ProcessTarget> deleting = new HashSet<>();
    /**
     * Main-looper handler, so dialogs are built on the UI thread whichever thread the Manager
     * callback runs on.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True only when an active network exists and reports itself available; a null service, a null
     * network or any exception gives false.
     */
    public static boolean checkNetState(Context context) {
        boolean netstate = false;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info != null) {
                    if (info.isAvailable()) {
                        netstate = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return netstate;
    }


    /**
     * Reads the name stored in the "config" preferences under the current account plus "last", for
     * example key "acc1last" for account "acc1"; returns "" when nothing was stored.
     */
    public static String getLastNetwork() {
        return UiUtils.getSharedPreferences("config", Manager.inst().getAccount() + "last", "");
    }

    /**
     * A network counts as administered only when its account equals the signed-in account; on a
     * mismatch this shows a long toast and returns false.
     */
    public static boolean isAdmin(@NonNull Manager.NetworkInfo net) {
        if (!Manager.inst().getAccount().equals(net.account)) {
            UiUtils.showToast(R.string.admin_permission_req, true);
            return false;
        }
        return true;
    }

    public interface OnSwitchNetwork {
        public void onSwitch(String account, String name);
    }

    public static void addOnSwitchNetworkListener(OnSwitchNetwork onSwitch) {
        netLsnrs.add(onSwitch);
    }

    public static void removeOnSwitchNetworkListener(OnSwitchNetwork onSwitch) {
        netLsnrs.remove(onSwitch);
    }

    /**
     * The preference is written before the switch is tried, so the name is stored even when the
     * switch fails. Its key uses manager.getAccount(), not the account argument. Listeners run on
     * the caller's thread and only on success.
     */
    public static boolean switchNetwork(String account, String network) {
        Manager manager = Manager.inst();
        UiUtils.putSharedPreferences("config", manager.getAccount() + "last", network);
        if (manager.switchToLocalNetwork(account, network)) {
            for (OnSwitchNetwork netLsnr : netLsnrs) {
                netLsnr.onSwitch(account, network);
            }
            return true;
        }
        return false;
    }

    /**
     * Logs first, then returns at once if ctx is null, before any callback runs.
     */
    public static void delete(Context ctx, Target target, boolean batchDelete, @Nullable OnBoolean onDel) {
        Log.i(TAG, "try to delete uniId " + target.uniId());
        if (ctx == null) return;
        ProcessTarget processTarget = new ProcessTarget(target.uniId(), target.getType(), target.shortId());
        // A target with a delete already in flight is refused: onDel gets false, and the toast is
        // skipped in batch mode so a batch does not flood the screen.
        if (deleting.contains(processTarget)) {
            if (!batchDelete) {
                UiUtils.showToast(R.string.deleting, false);
            }
            if (onDel != null) {
                onDel.onBool(false);
            }
            return;
        }
        // Later work holds only a weak reference, so a closed screen can be collected while the
        // request is pending.
        WeakReference<Context> ctxRef = new WeakReference<>(ctx);
        // Owner check with a toast; the target is not recorded when the check fails.
        if (!reqAdminPermission(true)) {
            if (onDel != null) {
                onDel.onBool(false);
            }
            return;
        }
        // Recorded before the request is sent, so a repeat call made while the request runs is
        // refused by the check above.
        deleting.add(processTarget);
        sendDelete(ctxRef, target, processTarget, batchDelete, onDel);
    }

    private static void sendDelete(WeakReference<Context> ctxRef, Target target, ProcessTarget processTarget, boolean batchDelete, @Nullable OnBoolean onDel) {
        // Runs inline when already off the main thread, otherwise on the SDK task pool.
        UiUtils.runOnSubThread(() -> {
            Manager manager = Manager.inst();
            if (processTarget.isDevice()) {
                // The listener is told about every device deletion, so each callback ignores
                // devices whose id differs from this target.
                Manager.ManagerLsnr lsnr = new Manager.ManagerLsnr() {
                    @Override
                    public void onDevDel(NetworkConfig.Device old) {
                        if (old == null || !old.id.equals(processTarget.uniId)) {
                            return;
                        }
                        if (!batchDelete) {
                            UiUtils.showToast(R.string.delete_success, false);
                        }
                        if (onDel != null) {
                            onDel.onBool(true);
                        }
                        deleting.remove(processTarget);
                        // Unregisters on a pool task rather than inside the callback, so the
                        // listener goes away only after this callback returns.
                        TaskPool.DefTaskPool().PushTask(() -> manager.listeners.remLsnr(this));
                    }

                    @Override
                    public void onDevDelFailed(NetworkConfig.Device dev) {
                        if (dev == null || !dev.id.equals(processTarget.uniId)) {
                            return;
                        }
                        // Cleared before onDel runs, so the callback can start a new delete of the
                        // same target without being refused as a duplicate.
                        deleting.remove(processTarget);
                        if (onDel != null) {
                            onDel.onBool(false);
                        }
                        // Outside batch mode a failure also offers a dialog whose confirm button
                        // sends a second reset-and-delete request.
                        if (!batchDelete) {
                            UiUtils.showToast(R.string.delete_failed, false);
                            handler.post(() -> {
                                // The screen has gone; no dialog is shown.
                                if (ctxRef.get() == null) {
                                    return;
                                }
                                AlertDialog alertDialog = new AlertDialog.Builder(ctxRef.get())
                                        .setView(R.layout.dialog_delete_failed)
                                        .create();
                                // Views are looked up once the dialog is shown, when the layout
                                // set with setView is in the window.
                                alertDialog.setOnShowListener(dialog -> {
                                    Window window = alertDialog.getWindow();
                                    TextView tvToDelete = window.findViewById(R.id.tv_to_delete);
                                    TextView tvCancel = window.findViewById(R.id.tv_cancel);
                                    tvCancel.setOnClickListener(v -> dialog.dismiss());
                                    tvToDelete.setOnClickListener(v -> {
                                        UiUtils.showToast(R.string.processing, false);
                                        // Disabling and dimming the button to 0.618 alpha stops
                                        // repeat taps.
                                        tvToDelete.setEnabled(false);
                                        tvToDelete.setAlpha(0.618f);
                                        // Sent with true instead of the false used first. The
                                        // success toast follows at once without waiting for a
                                        // result event.
                                        manager.resetAndDelDevice(dev, true);
                                        UiUtils.showToast(R.string.operation_success, false);
                                        dialog.dismiss();
                                    });
                                });
                                alertDialog.show();
                            });
                        }
                        TaskPool.DefTaskPool().PushTask(() -> manager.listeners.remLsnr(this));
                    }
                };
                // Registered before the request, so a result that arrives quickly is not missed.
                manager.listeners.addLsnr(lsnr);
                manager.resetAndDelDevice(manager.getDevice(processTarget.uniId), false);
            } else if (processTarget.isGroup()) {
                // The all-devices group cannot be deleted; the target is cleared from the set and
                // onDel is not called.
                if (processTarget.shortId == Global.GROUP_ALL) {
                    deleting.remove(processTarget);
                    UiUtils.showToast(R.string.cannot_delete_all, false);
                } else {
                    // A group that still holds devices is cleared from the set and not deleted.
                    // With a live context a dialog opens EditGroup with uniId as a string and
                    // shortId as extras, otherwise only a toast shows. onDel is not called.
                    if (manager.getDevicesInGroup(target.shortId()).size() > 0) {
                        deleting.remove(processTarget);
                        handler.post(() -> {
                            if (ctxRef.get() != null) {
                                new AlertDialog.Builder(ctxRef.get()).setMessage(R.string.group_not_empty)
                                        .setNegativeButton(android.R.string.cancel, (di, w) -> di.dismiss())
                                        .setPositiveButton(R.string.to_clear, (di, w) -> {
                                            Intent intent = new Intent(ctxRef.get(), EditGroup.class);
                                            intent.putExtra("uniId", target.uniId().toString());
                                            intent.putExtra("shortId", target.shortId());
                                            ctxRef.get().startActivity(intent);
                                        }).show();
                            } else {
                                UiUtils.showToast(R.string.group_not_empty, false);
                            }
                        });
                    } else {
                        // This listener handles only the success event, and its toast shows even
                        // in batch mode.
                        Manager.ManagerLsnr lsnr = new Manager.ManagerLsnr() {
                            @Override
                            public void onGroupDel(NetworkConfig.Group old) {
                                if (old == null || !old.id.equals(processTarget.uniId)) {
                                    return;
                                }
                                deleting.remove(processTarget);
                                UiUtils.showToast(R.string.delete_success, false);
                                if (onDel != null) {
                                    onDel.onBool(true);
                                }
                                TaskPool.DefTaskPool().PushTask(() -> manager.listeners.remLsnr(this));
                            }
                        };
                        manager.listeners.addLsnr(lsnr);
                        manager.delGroup(processTarget.uniId);
                    }
                }
            }
        });
    }

    /**
     * Returns whether the signed-in user is the owner; toast chooses whether a refusal also shows
     * the long message.
     */
    public static boolean reqAdminPermission(boolean toast) {
        if (!Manager.inst().isOwner()) {
            if (toast) {
                UiUtils.showToast(R.string.admin_permission_req, true);
            }
            return false;
        }
        return true;
    }

    /**
     * Key for one in-flight delete, stored in the deleting set.
     */
    public static class ProcessTarget {
        public UniId uniId;
        public int type;
        public int shortId;

        public ProcessTarget(UniId uniId, int type, int shortId) {
            this.uniId = uniId;
            this.type = type;
            this.shortId = shortId;
        }

        @Override
        public boolean equals(Object obj) {
            // shortId is ignored, so two targets with the same uniId and type count as the same
            // delete.
            return obj instanceof ProcessTarget && ((ProcessTarget) obj).uniId.equals(uniId)
                    && ((ProcessTarget) obj).type == type;
        }

        // consistent with equals so HashSet lookups match equal targets
        @Override
        public int hashCode() {
            // Targets with the same uniId and type but shortIds 3 and 5 give the same hash and
            // compare equal.
            return (uniId == null ? 0 : uniId.hashCode()) * 31 + type;
        }

        /**
         * Each test compares type against one Target constant; in this class only isDevice and
         * isGroup choose a path in sendDelete.
         */
        public boolean isDevice() {
            return type == Target.TYPE_DEVICE;
        }

        public boolean isGroup() {
            return type == Target.TYPE_GROUP;
        }

        public boolean isTag() {
            return type == Target.TYPE_ROOM;
        }

        public boolean isScene() {
            return type == Target.TYPE_SCENE;
        }

    }
}
