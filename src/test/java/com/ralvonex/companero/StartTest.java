/*
 * Builds MainActivity on a 411×891 dp xxhdpi device with native graphics, waits until no view
 * reads "SINCRONIZANDO", prints every shown non-empty text, draws the decor view into
 * target/start.png and checks that the no-bond message is on screen.
 */
package com.ralvonex.companero;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The README's start command: opens the app, prints what its first screen shows, saves target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartTest {
  @Test public void start() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The search returns null once the sync label is gone; waitFor keeps idling the main looper
    // until then, failing after 15 seconds.
    StandIn.waitFor(() -> MainActivityTest.find(activity.getWindow().getDecorView(), "SINCRONIZANDO") == null);
    View decor = activity.getWindow().getDecorView();
    // Newlines become spaces so each visible text prints on one line.
    for (TextView view : MainActivityTest.texts(decor)) if (view.isShown() && view.getText().length() > 0) System.out.println("[pantalla] " + view.getText().toString().replace('\n', ' '));
    // The bitmap takes the decor view's laid-out size, which setup() has already measured.
    Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(shot));
    try (FileOutputStream out = new FileOutputStream("target/start.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
    assertNotNull(MainActivityTest.find(decor, "Tu vínculo todavía no está en este teléfono"));
  }
}
