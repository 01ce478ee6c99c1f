package expo.modules.usbprinter;

public final class R {
  private R() {}
}
