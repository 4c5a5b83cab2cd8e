/*
 * Builds a MicroEmulator device once per JVM, through an EmulatorContext that supplies a display
 * without UI and the J2SE input method, device display and font manager. Later calls return at
 * once because ready is already set.
 */
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** A MicroEmulator device without a MIDlet, so that Image, Graphics and Font work in plain tests. */
final class Device
{
  private static boolean ready;

  static synchronized void init() throws Exception
  {
    if (ready) {
      return;
    }
    ready = true;
    EmulatorContext ctx = new EmulatorContext() {
      DisplayComponent dc = new NoUiDisplayComponent();
      InputMethod im = new J2SEInputMethod();
      DeviceDisplay dd = new J2SEDeviceDisplay(this);
      FontManager fm = new J2SEFontManager();
      public DisplayComponent getDisplayComponent() { return dc; }
      public InputMethod getDeviceInputMethod() { return im; }
      public DeviceDisplay getDeviceDisplay() { return dd; }
      public FontManager getDeviceFontManager() { return fm; }
      // Resource names are looked up through the anonymous context's own class.
      public InputStream getResourceAsStream(String n) { return getClass().getResourceAsStream(n); }
      // Platform requests are refused.
      public boolean platformRequest(String u) { return false; }
    };
    // Registers a J2SEDevice at the default location, using the test classloader.
    DeviceFactory.setDevice(DeviceImpl.create(ctx, Device.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
  }
}
