/*
 * Runnable that sends one prepared JSON status message to the report_app_status API through
 * NetCore with the default retry policy, logging both the request and the server reply. Each
 * instance is built with its message text and run once; ReportStatusManager posts instances to its
 * background handler thread.
 */
package com.dorsazo.udplib.report;

import app.core.Logger2;

import com.dorsazo.net.DataParser;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.net.RetryPolicy;

public class ReportStatusApi implements Runnable{
    private final String TAG = "ReportStatusApi";

    public ReportStatusApi(String msg){
        this.mJson = msg;
    }

    private String mJson;


    @Override
    public void run() {
        Logger2.debug(TAG, "[ReportHdmiDemoStatusTask][Msg]" + this.mJson);
        String sendData = this.mJson;
        // A null message means there is nothing to send, so the network call is skipped after
        // logging an error.
        if (sendData == null) {
            Logger2.error(TAG, "[ReportHdmiDemoStatusTask][Demo:sendData Is Null]");
            return;
        }
        try {
            NetCore.getInstance().callApi("GC", "/geo/api_digital_signage/json", "report_app_status", sendData, new DataParser() {
                @Override
                public String parse(String response) {
                    Logger2.info(TAG, "[ReportHdmiDemoStatusTask][Response]" + response);
                    return null;
                }
            }, RetryPolicy.DEFAULT);
        } catch (Exception e) {
            // A failure (a NetCoreException) is printed and not rethrown, so the report is lost once the call gives up.
            e.printStackTrace();
        }
    }
}
