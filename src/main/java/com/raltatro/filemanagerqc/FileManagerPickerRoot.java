/*
 * Activity that runs FileManagerRoot's creation, then sets mPickFileMode to true once the
 * inherited onCreate has finished.
 */
package com.raltatro.filemanagerqc;

import android.os.Bundle;
import android.util.Log;

public class FileManagerPickerRoot extends FileManagerRoot {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("FileManagerPickerRoot", "onCreate");
        super.onCreate(savedInstanceState);
        mPickFileMode = true;
    }

}
