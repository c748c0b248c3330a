/*
 * Process-wide static flags describing the runtime: the OS, J2ObjC mode, packet tunnel, unit test,
 * SDK, process name, pid, version and VPN service. Startup code sets them through the setters and
 * other code reads them through the getters, with no synchronization. The OS starts as ANDROID
 * when the static initializer finds an ANDROID setting of "true", otherwise null. isApple,
 * isAppleUI, setPacketTunnel and getOSName need the OS set first.
 */
package com.velledex.utilities;

public class Platform {
  private static final String PROPERTY_NAME = "environment.j2objc";

  /**
   * IOS_ANY and MAC_ANY are query groups for isOS; setOs asserts against storing them.
   */
  public enum OS {
    ANDROID,
    IOS_ANY,    // Must ONLY be used for testing/asserting in shared code {!iOS-exclude}
    IOS_ACTUAL,
    WINDOWS,
    CHROMEOS,
    MAC_ANY,    // Must ONLY be used for testing/asserting in shared code {!macOS-exclude}
    MAC_CATALYST,
    MAC_OS;

    public boolean isApple() {
      if (DebugHelper.isDebug()) DebugHelper.assertTrue(this != IOS_ANY && this != MAC_ANY);
      // ANDROID, WINDOWS and CHROMEOS give false.
      return this == IOS_ACTUAL || this == MAC_CATALYST || this == MAC_OS;
    }
  }

  private static Platform.OS g_os;

  // Initialize OS for Android by checking the ANDROID environment variable or system property.
  static {
    // The environment variable is checked first, then the system property; the match ignores case,
    // and any other value leaves the OS unset.
    String android = System.getenv("ANDROID");
    if (android == null) android = System.getProperty("ANDROID");
    if (android != null && android.equalsIgnoreCase("true")) {
      g_os = Platform.OS.ANDROID;
    }
  }

  public static void setOs(Platform.OS os) {
    if (DebugHelper.isDebug()) {
      // Debug-only checks: a group value cannot be stored, and once set the OS may only be set
      // again to the same value.
      DebugHelper.assertTrue(os != Platform.OS.MAC_ANY && os != Platform.OS.IOS_ANY); //{!macOS-exclude} {!iOS-exclude}
      Platform.OS existingOs = g_os;
      DebugHelper.assertTrue(existingOs == null || existingOs == os);
    }
    g_os = os;
  }

  public static boolean isOS(Platform.OS os) {
    // MAC_CATALYST belongs to both groups, so with it stored isOS(MAC_ANY) and isOS(IOS_ANY) are
    // true while isOS(MAC_OS) is false.
    if (os == Platform.OS.MAC_ANY) {
      return g_os == Platform.OS.MAC_CATALYST || g_os == Platform.OS.MAC_OS;
    } else if (os == Platform.OS.IOS_ANY) { //{!iOS-exclude}
      return g_os == Platform.OS.IOS_ACTUAL || g_os == Platform.OS.MAC_CATALYST;
    }
    return g_os == os;
  }

  public static Platform.OS getOS() {
    return g_os;
  }

  // Flag set if we are running as a Java port generated using the J2ObjC tool.
  // J2ObjC executables call setJ2Objc(), regular Java executables read the java system property.
  private static Boolean g_isJ2Objc;

  public static void setJ2Objc() {
    g_isJ2Objc = true;
    // The property lets isJ2Objc report true even where the cached flag is unset.
    System.setProperty(PROPERTY_NAME, "true");    // For code running in other threads
    System.setProperty("java.specification.version", "1.7");
  }

  public static boolean isJ2Objc() {
    // The property is read once and cached, so later changes to it are not seen.
    if (g_isJ2Objc == null) {
      String j2objc = System.getProperty(PROPERTY_NAME);
      g_isJ2Objc = j2objc != null && j2objc.equals("true");
    }
    return g_isJ2Objc;
  }

  // Flag set when running as the packet tunnel on iOS/macOS.
  private static boolean g_isPacketTunnel;

  public static void setPacketTunnel() {
    // With the OS unset, isApple throws a NullPointerException before this check.
    if (!isApple())
      throw new IllegalStateException("Must only be called from iOS/macOS");
    g_isPacketTunnel = true;
  }

  public static boolean isPacketTunnel() {
    return g_isPacketTunnel;
  }

  public static boolean isApple() {
    return g_os.isApple();
  }

  public static boolean isAppleUI() {
    return isApple() && !g_isPacketTunnel;
  }

  private static boolean g_isUnitTest;

  public static void setUnitTest(boolean isUnitTest) {
    g_isUnitTest = isUnitTest;
  }

  public static boolean isUnitTest() {
    return g_isUnitTest;
  }

  private static boolean g_isProcReaderDnsSupported;

  public static boolean isProcReaderDnsSupported() {
    return g_isProcReaderDnsSupported;
  }

  public static void setProcReaderDnsSupported(boolean isProcReaderDnsSupported) {
    Platform.g_isProcReaderDnsSupported = isProcReaderDnsSupported;
  }

  /**
   * 0 until set.
   */
  private static int TARGET_SDK_VERSION = 0;

  public static void setTargetSdkVersion(int targetSdkVersion) {
    Platform.TARGET_SDK_VERSION = targetSdkVersion;
  }

  public static int getTargetSdkVersion() {
    return TARGET_SDK_VERSION;
  }

  private static boolean g_isSdk = true;

  public static void setSdk(boolean isSdk) {
    g_isSdk = isSdk;
  }

  public static boolean isSdk() {
    return g_isSdk;
  }

  private static String g_processName = "";

  public static String getProcessName() {
    return g_processName;
  }

  public static void setProcessName(String processName) {
    g_processName = processName;
  }

  private static int g_pid;

  public static void setPid(int pid) {
    g_pid = pid;
  }

  public static int getPid() {
    return g_pid;
  }

  public static String getOSName() {
    // Gives a clear exception instead of the NullPointerException g_os.name() would throw.
    if (g_os == null) {
      throw new IllegalStateException("Platform flags not set to get name");
    }
    return g_os.name();
  }

  /**
   * Stored as given, with no parsing.
   */
  private static String currentVersion = "0.0.0.0";

  public static String getCurrentVersion() {
    return currentVersion;
  }

  public static void setCurrentVersion(String newVersion) {
    currentVersion = newVersion;
  }

  private static boolean g_isVpnService;

  public static void setVpnService(final boolean isVpnService) {
    g_isVpnService = isVpnService;
  }

  public static boolean isVpnService() {
    return g_isVpnService;
  }
}
