package com.brilevio.simplephone

import android.net.Uri

/** Lets a run hand in what a system picker would return; null means the real picker is used. */
object TestHooks {
    @Volatile
    var pickedPhotoUri: Uri? = null
}
