package review;

import handlers.InsetsHandler;

/**
 * Window-insets listener of the portal's WebView: pads it by the system bars, as InsetsHandler does for the card
 * and QR screens.
 */
public final class ReviewFlowListener extends InsetsHandler {
    public ReviewFlowListener() {
        super(0);
    }
}
