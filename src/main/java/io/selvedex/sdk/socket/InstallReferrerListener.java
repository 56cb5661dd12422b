/*
 * Receives the install referrer service's setup and disconnect callbacks and fills a shared
 * InstallReferrerData. On success it stores the referrer string, the tracking id parsed from it,
 * and the click and install-begin timestamps. After each setup result it ends the client
 * connection and then counts down the latch, so a thread waiting on it can go on. A disconnect
 * only records -1 as the response code before counting down.
 */
package io.selvedex.sdk.socket;

import android.net.Uri;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class InstallReferrerListener implements InstallReferrerStateListener {
    public final InstallReferrerData referrerData;
    public final InstallReferrerClient client;
    public final CountDownLatch latch;

    public InstallReferrerListener(InstallReferrerData referrerData, InstallReferrerClient client, CountDownLatch latch) {
        this.referrerData = referrerData;
        this.client = client;
        this.latch = latch;
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        // Records -1 as the response code, then releases the waiter so it does not block on a lost
        // service.
        InstallReferrerData.setResponseCode(referrerData, -1);

        latch.countDown();
    }

    @Override
    public void onInstallReferrerSetupFinished(int i) {
        // Any response other than OK is stored as it is, and the connection is closed without
        // reading referrer details.
        if (i != InstallReferrerClient.InstallReferrerResponse.OK) {
            InstallReferrerData.setResponseCode(referrerData, i);
            client.endConnection();

            latch.countDown();
        } else {
            try {
                // A RemoteException from this call is caught below, so the connection is still
                // closed and the latch still released.
                ReferrerDetails installReferrer = client.getInstallReferrer();
                if (installReferrer != null) {
                    referrerData.referrer = installReferrer.getInstallReferrer();
                    if (!CommonUtils.isNullOrEmpty(referrerData.referrer)) {
                        // Parse the referrer as a query string to read the tracking id
                        try {
                            // Prefixing a scheme, a host and '?' lets Uri read the referrer as a
                            // query string; for the referrer utm_source=x&abx_tid=42 the lookup
                            // yields 42.
                            String queryParameter = Uri.parse("http://referrer.example?" + referrerData.referrer)
                                    .getQueryParameter("abx_tid");
                            if (!CommonUtils.isNullOrEmpty(queryParameter)) {
                                referrerData.abxTid = queryParameter;
                            }
                        } catch (Exception e) {
                            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                        }
                    }

                    long referrerClickTimestampSeconds = installReferrer.getReferrerClickTimestampSeconds();
                    // Zero timestamps are skipped, leaving whatever value referrerData already
                    // held.
                    if (referrerClickTimestampSeconds != 0L) {
                        referrerData.clickTimestampSeconds = referrerClickTimestampSeconds;
                    }
                    long installBeginTimestampSeconds = installReferrer.getInstallBeginTimestampSeconds();
                    if (installBeginTimestampSeconds != 0L) {
                        referrerData.installBeginTimestampSeconds = installBeginTimestampSeconds;
                    }
                }
            } catch (RemoteException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }

            // Closing before counting down means the waiting thread resumes only after the client
            // is released.
            client.endConnection();

            latch.countDown();
        }
    }
}
