/* Stand-in for the React Native image picker's OnImagePickerPermissionsCallback: its host activity. */
package com.imagepicker.permissions;

import android.support.annotation.NonNull;
import com.facebook.react.modules.core.PermissionListener;

public interface OnImagePickerPermissionsCallback {
  void setPermissionListener(@NonNull PermissionListener listener);
}
