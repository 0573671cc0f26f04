/*
 * Callback a confirm dialog runs on OK, passing its request id and bundle.
 */
package tw.mivetra.xgallery;

import android.os.Bundle;

public interface OnConfirmOkListener {
	void confirmOk(int requestId, Bundle bundle);
}
