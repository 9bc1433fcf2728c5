/**
 * Returns one shared GameScreen, choosing its class by which vendor classes load on the device.
 * Each Class.forName probe throws when its class is absent, which falls through to the next catch,
 * so the nesting order sets priority: k, then e, b, d, and f last with no probe. The chosen
 * instance is cached in a static field.
 */
public class CanvasFactory {
  static GameScreen canvas = null;
  
  // Picks the canvas class by the vendor APIs present on the device.
  public static GameScreen getCanvas() {
    // After a successful creation the cached instance is returned, so the probing runs only once.
    if (canvas != null)
      return canvas; 
    try {
      Class.forName("com.nokia.mid.ui.DeviceControl");
      canvas = (GameScreen)Class.forName("k").newInstance();
      return canvas;
    } catch (Exception ex) {
      try {
        Class.forName("com.nokia.mid.ui.FullCanvas");
        canvas = (GameScreen)Class.forName("e").newInstance();
        return canvas;
      } catch (Exception ex2) {
        try {
          Class.forName("com.siemens.mp.ui.Image");
          canvas = (GameScreen)Class.forName("b").newInstance();
          return canvas;
        } catch (Exception ex3) {
          try {
            Class.forName("javax.microedition.lcdui.CustomItem");
            canvas = (GameScreen)Class.forName("d").newInstance();
            return canvas;
          } catch (Exception ex4) {
            try {
              // The last fallback has no probe; if creating it fails, canvas keeps its old value,
              // which on a first call is null.
              canvas = (GameScreen)Class.forName("f").newInstance();
            } catch (Exception exception) {}
            return canvas;
          } 
        } 
      } 
    } 
  }
}
