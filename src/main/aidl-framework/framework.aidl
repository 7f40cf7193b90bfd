// Framework parcelables that the .aidl files use (Debian ships no framework.aidl).
parcelable android.graphics.Bitmap;
