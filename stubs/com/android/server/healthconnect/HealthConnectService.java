/*
 * Stand-in for Android's Health Connect system service ("healthconnect"), the provider that
 * HealthConnectClient reaches through the platform's HealthConnectManager on API 34+. The module
 * cannot run here, so this in-process replacement keeps the records that apps insert, each under a
 * new id with the calling package as its data origin, and hands them back page by page. Its
 * permission dialog is answer(): granted health permissions live in the package's PackageManager
 * entry, where HealthConnectClient reads them. publish() registers a fresh, empty service with
 * Robolectric's ServiceManager.
 */
package com.android.server.healthconnect;

import android.app.Activity;
import android.content.AttributionSource;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.aidl.IInsertRecordsResponseCallback;
import android.health.connect.aidl.IReadRecordsResponseCallback;
import android.health.connect.aidl.InsertRecordsResponseParcel;
import android.health.connect.aidl.ReadRecordsRequestParcel;
import android.health.connect.aidl.ReadRecordsResponseParcel;
import android.health.connect.aidl.RecordsParcel;
import android.health.connect.internal.datatypes.InstantRecordInternal;
import android.health.connect.internal.datatypes.IntervalRecordInternal;
import android.health.connect.internal.datatypes.RecordInternal;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class HealthConnectService extends IHealthConnectService.Default {
    private final List<RecordInternal<?>> records = new ArrayList<>();

    public static HealthConnectService publish() {
        HealthConnectService service = new HealthConnectService();
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class, service);
        return service;
    }

    /** Answers the activity's last permission request as the user would, granting all or none. */
    public static void answer(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            int at = Arrays.asList(info.requestedPermissions).indexOf(request.requestedPermissions[i]);
            if (grant && at >= 0) info.requestedPermissionsFlags[at] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
            results[i] = grant && at >= 0 ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The system ends the open request before it reports, so the next one is not refused.
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Override
    public synchronized void insertRecords(AttributionSource source, RecordsParcel parcel,
            IInsertRecordsResponseCallback callback) throws RemoteException {
        List<String> ids = new ArrayList<>();
        for (RecordInternal<?> record : parcel.getRecords()) {
            record.setUuid(UUID.randomUUID()).setPackageName(source.getPackageName());
            records.add(record);
            ids.add(record.getUuid().toString());
        }
        callback.onResult(new InsertRecordsResponseParcel(ids));
    }

    /** Records of the type whose (start) time is in range; the page token is the next one's index. */
    @Override
    public synchronized void readRecords(AttributionSource source, ReadRecordsRequestParcel request,
            IReadRecordsResponseCallback callback) throws RemoteException {
        List<RecordInternal<?>> matching = new ArrayList<>();
        for (RecordInternal<?> record : records) {
            long time = record instanceof IntervalRecordInternal<?> interval ? interval.getStartTimeInMillis()
                : ((InstantRecordInternal<?>) record).getTimeInMillis();
            if (record.getRecordType() == request.getRecordType()
                    && time >= request.getStartTime() && time < request.getEndTime()) matching.add(record);
        }
        int from = (int) Math.max(request.getPageToken(), 0);
        int to = Math.min(from + request.getPageSize(), matching.size());
        callback.onResult(new ReadRecordsResponseParcel(new RecordsParcel(matching.subList(from, to)),
            to < matching.size() ? to : -1));
    }
}
