/*
 * Sends XML request bytes through the shared TaggedHolder instance in the background and reports
 * the outcome as a Bundle. The constructor takes the bytes from the "revokeXML" argument. Each
 * start of the loader forces a run of loadInBackground. That method stores the result code under
 * "resultCode" and, when the code is not 200, a formatted date under "applyDate".
 */
package app.pelvevo.loader;

import android.content.AsyncTaskLoader;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.pelvevo.online.TaggedHolder;
import app.log.JpkiProgressDialog;
import app.ui.JpkiBaseActivity;

import jpki.ocsp.ConfirmResult;

public final class RevokeXmlLoader extends AsyncTaskLoader<Bundle> {
    /**
     * Written only when the result code is not 200. A later 200 result therefore returns the
     * previous value again, or null if there has been no earlier run.
     */
    public String date = null;
    public byte[] revokeXML = null;
    public int status;

    public RevokeXmlLoader(JpkiBaseActivity activity, Bundle args) {
        super(activity);
        JpkiProgressDialog.getInstance().logVerbose("RevokeXMLLoader::RevokeXMLLoader : start");
        this.revokeXML = args.getByteArray("revokeXML");
        JpkiProgressDialog.getInstance().logVerbose("RevokeXMLLoader::RevokeXMLLoader : end");
    }

    @Override
    public final void onStartLoading() {
        JpkiProgressDialog.getInstance().logVerbose("RevokeXMLLoader::onStartLoading : start");
        forceLoad();
        JpkiProgressDialog.getInstance().logVerbose("RevokeXMLLoader::onStartLoading : end");
    }

    @Override
    public final void onStopLoading() {
        JpkiProgressDialog.getInstance().logVerbose("RevokeXMLLoader::onStopLoading : start");
        cancelLoad();
        JpkiProgressDialog.getInstance().logVerbose("RevokeXMLLoader::onStopLoading : end");
    }

    @Override
    public final Bundle loadInBackground() {
        JpkiProgressDialog.getInstance().logVerbose("RevokeXMLLoader::loadInBackground : start");
        Bundle bundle = new Bundle();
        TaggedHolder server = TaggedHolder.getInstance();
        JpkiProgressDialog.getInstance().logVerbose("JPKIOnlineServer::revokeRequestTransmit: start");
        // Nothing is caught here, so any exception from the transmit or from reading its result
        // ends the load.
        ConfirmResult result = server.requestTransmit(true, this.revokeXML);
        JpkiProgressDialog.getInstance().logVerbose("JPKIOnlineServer::revokeRequestTransmit: end");
        this.status = result.getResultCode();
        JpkiProgressDialog.getInstance().logInfo("RevokeXMLLoader::loadInBackground :mResultCode:" + this.status, 3);
        bundle.putInt("resultCode", this.status);
        if (this.status != 200) {
            // The date comes from the shared instance's first field; when that is null, the
            // device's current time is used instead.
            Date responseDate = (Date) TaggedHolder.getInstance().first;
            if (responseDate == null) {
                responseDate = new Date();
            }
            // Formats in the default time zone and locale, with a 24-hour clock and zero-padded
            // fields.
            this.date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(responseDate);
            JpkiProgressDialog.getInstance().logInfo("RevokeXMLLoader::loadInBackground :mDate:" + this.date, 3);
        }
        bundle.putString("applyDate", this.date);
        JpkiProgressDialog.getInstance().logVerbose("RevokeXMLLoader::loadInBackground : end");
        return bundle;
    }
}
