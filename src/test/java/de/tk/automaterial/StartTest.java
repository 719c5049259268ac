/*
 * Starts the app, checks it opens on the stock page below the toolbar, then draws the window's
 * decor view into a PNG at the path in system property "screen", or target/screen.png by default,
 * and prints that path.
 */
package de.tk.automaterial;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The app's start: Robolectric creates MainActivity from the manifest; the screen goes to a PNG. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {
    @Test public void startsOnStockPageWithToolbar() throws Exception {
        start();
        assertTrue(page().startsWith("☰\nFahrzeugbestand\nBestand\n"));
        View screen = app.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Made absolute so the printed location does not depend on the working directory.
        File png = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screen: " + png);
    }
}
