/*
 * Builds an XML request in the background from certificate byte arrays passed in a Bundle, and
 * returns it wrapped in a RevokeResult. The constructor picks the arrays by the "certType" value.
 * Each start of the loader forces a run of loadInBackground. That method calls initServer on the
 * shared TaggedHolder instance, feeds the arrays to a JpkiCard and passes the card to genXML.
 */
package app.pelvevo.loader;

import android.content.AsyncTaskLoader;
import android.os.Bundle;

import app.asn1.JpkiCard;
import app.pelvevo.online.TaggedHolder;
import app.log.JpkiProgressDialog;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;

public final class CreateXmlLoader extends AsyncTaskLoader<RevokeResult> {
    public byte[] authCertData;
    public byte[] loadResult = null;
    public RevokeResult loadRevokeResult;
    public byte[] sigCertData;

    /**
     * For certType 2 both arrays are kept. For certType 1 the "signCertData" array goes into
     * authCertData, the field the JpkiCard constructor takes, and sigCertData stays null. Any
     * other value leaves both fields null.
     */
    public CreateXmlLoader(JpkiBaseActivity activity, Bundle args) {
        super(activity);
        JpkiProgressDialog.getInstance().logVerbose("CreateXMLLoader::CreateXMLLoader : start");
        if (args.getInt("certType") == 2) {
            this.authCertData = args.getByteArray("authCertData");
            this.sigCertData = args.getByteArray("signCertData");
        } else if (args.getInt("certType") == 1) {
            this.authCertData = args.getByteArray("signCertData");
        }
        JpkiProgressDialog.getInstance().logVerbose("CreateXMLLoader::CreateXMLLoader : end");
    }

    @Override
    public final void onStartLoading() {
        JpkiProgressDialog.getInstance().logVerbose("CreateXMLLoader::onStartLoading : start");
        // Runs loadInBackground again on every start instead of waiting for a content change.
        forceLoad();
        JpkiProgressDialog.getInstance().logVerbose("CreateXMLLoader::onStartLoading : end");
    }

    @Override
    public final void onStopLoading() {
        JpkiProgressDialog.getInstance().logVerbose("CreateXMLLoader::onStopLoading : start");
        cancelLoad();
        JpkiProgressDialog.getInstance().logVerbose("CreateXMLLoader::onStopLoading : end");
    }

    @Override
    public final RevokeResult loadInBackground() {
        JpkiProgressDialog.getInstance().logVerbose("CreateXMLLoader::loadInBackground : start");
        try {
            TaggedHolder.getInstance().initServer();
            JpkiCard jpkiCard = new JpkiCard(this.authCertData);
            // Only the certType 2 path sets sigCertData, which then replaces cardData on the card
            // built from authCertData.
            if (this.sigCertData != null) {
                jpkiCard.cardData = this.sigCertData;
            }
            this.loadResult = android.support.v4.media.session.a_2.genXML(1, jpkiCard);
            this.loadRevokeResult = new RevokeResult(this.loadResult, null);
        } catch (JpkiException e) {
            JpkiProgressDialog.getInstance().logWarning("CreateXMLLoader::loadInBackground: ex.getMessage() :" + e.getMessage(), 3);
            this.loadRevokeResult = new RevokeResult(this.loadResult, e);
        }
        JpkiProgressDialog.getInstance().logVerbose("CreateXMLLoader::loadInBackground : end");
        return this.loadRevokeResult;
    }
}
