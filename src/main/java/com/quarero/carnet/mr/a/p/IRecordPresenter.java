package com.quarero.carnet.mr.a.p;

import android.content.Intent;

/**
 * Phone side of a mirroring session: records the screen and sends it.
 */
public interface IRecordPresenter {
    void doStart();

    void doStop();

    void doActivityResult(int requestCode, int resultCode, Intent data);
}
