// The start (not the app's code): starts the partner server's stand-in, launches the app under
// Robolectric from the manifest's launcher entry, follows the screens it opens, writes a PNG of the
// screen it then shows to target/start/screen.png and prints which screen that is.
// Run from the project's root: mvn -q test -Dtest=AppStart
package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import biz.taltara.fuelandconsumerandroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import partner.PartnerServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        PartnerServer server = PartnerServer.start(
                RuntimeEnvironment.getApplication().getString(R.string.mobileParterInterfaceURL), PartnerServer.DATA);
        try {
            Activity screen = host.launch();
            View view = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File png = new File("target/start/screen.png");
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("The app shows " + screen.getClass().getSimpleName() + " (\"" + screen.getTitle()
                    + "\"); picture: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
