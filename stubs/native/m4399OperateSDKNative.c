/* Stand-in for the platform SDK's native library m4399OperateSDKNative: SdkInitializer only loads it; no Java code declares a native method. */
